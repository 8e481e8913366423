/*
 * Writes one URI record onto NFC tags through reader mode. state reports whether an adapter exists
 * and is switched on. start registers a callback that writes the URL to each tapped tag and posts
 * the outcome to the UI thread, and stop turns reader mode off again. write uses an NDEF tag
 * directly when possible and otherwise formats an NDEF-formatable one, making it read-only when
 * asked.
 */
package com.meldalix.app.data

import android.app.Activity
import android.content.Context
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable

/**
 * Writes a plain NDEF URI record to NFC tags, using Reader Mode.
 */
object NfcWriter {

    enum class State { UNSUPPORTED, DISABLED, READY }

    fun state(ctx: Context): State {
        // No adapter means no NFC hardware, while an adapter that is switched off gives DISABLED.
        val adapter = NfcAdapter.getDefaultAdapter(ctx) ?: return State.UNSUPPORTED
        return if (adapter.isEnabled) State.READY else State.DISABLED
    }

    /** onResult(ok, message) — fires on the UI thread once a tag was tapped and handled. */
    fun start(activity: Activity, url: String, lock: Boolean, onResult: (ok: Boolean, message: String) -> Unit) {
        val adapter = NfcAdapter.getDefaultAdapter(activity)
        // Without an adapter the failure is reported at once on the caller's thread and reader
        // mode is never enabled.
        if (adapter == null) { onResult(false, "جهازك ما بيدعم NFC"); return }
        adapter.enableReaderMode(
            activity,
            NfcAdapter.ReaderCallback { tag ->
                val (ok, msg) = write(tag, url, lock)
                // Reader callbacks do not arrive on the main thread, so the result is posted back.
                // Reader mode stays on, so each later tap writes again until stop.
                activity.runOnUiThread { onResult(ok, msg) }
            },
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V,
            null
        )
    }

    /**
     * runCatching swallows any error raised while disabling reader mode.
     */
    fun stop(activity: Activity) { runCatching { NfcAdapter.getDefaultAdapter(activity)?.disableReaderMode(activity) } }

    private fun write(tag: Tag, url: String, lock: Boolean): Pair<Boolean, String> {
        val msg = NdefMessage(arrayOf(NdefRecord.createUri(url)))
        // This is the encoded byte length, checked against the tag's capacity before writing.
        val size = msg.toByteArray().size
        return try {
            val ndef = Ndef.get(tag)
            if (ndef != null) {
                ndef.connect()
                try {
                    if (!ndef.isWritable) return false to "البطاقة مقفولة (للقراءة فقط) — ما فيك تكتب عليها"
                    if (ndef.maxSize < size) return false to "مساحة البطاقة صغيرة (${ndef.maxSize} بايت، الرابط بدّه $size)"
                    ndef.writeNdefMessage(msg)
                    // Locking is best effort: if the tag cannot be made read-only, the write still
                    // counts as success, with a note.
                    if (lock && ndef.canMakeReadOnly()) { ndef.makeReadOnly(); return true to "تمت الكتابة والقفل ✅" }
                    if (lock) return true to "تمت الكتابة ✅ (بس البطاقة ما بتدعم القفل)"
                    true to "تمت الكتابة ✅"
                } finally { runCatching { ndef.close() } }
            } else {
                val ndefFmt = NdefFormatable.get(tag) ?: return false to "نوع البطاقة غير مدعوم (لازم تكون NDEF مثل NTAG213/215/216)"
                ndefFmt.connect()
                try {
                    // An unformatted tag is formatted and written in one call, and also locked
                    // when lock is set.
                    if (lock) ndefFmt.formatReadOnly(msg) else ndefFmt.format(msg)
                    true to "تمت الكتابة ✅"
                } finally { runCatching { ndefFmt.close() } }
            }
        } catch (e: Exception) {
            // Any exception, such as the tag leaving the field mid-write, maps to the same retry
            // message.
            false to "فشلت الكتابة — ثبّت البطاقة على ظهر الموبايل وحاول مرة ثانية"
        }
    }
}
