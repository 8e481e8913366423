package com.meldalix.app.data

/** One file of a multipart upload, sent under the form field [field]. */
class FilePart(val field: String, val fileName: String, val mime: String, val bytes: ByteArray)
