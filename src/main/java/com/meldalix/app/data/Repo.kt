/*
 * Turns each server endpoint into one suspend call that builds request parameters, sends them
 * through Api's get, post or multipart, and reads the JSON reply into the app's model types. The
 * object has no fields, so nothing is shared between calls. Login, Google login and register each
 * return the token paired with the user, and the caller must keep the token. A reply missing a
 * required object or array makes getJSONObject or getJSONArray throw, so malformed replies surface
 * as exceptions rather than empty models.
 */
package com.meldalix.app.data

import android.os.Build

// High-level API methods.
object Repo {

    // ── auth ──────────────────────────────────────────────────────────
    suspend fun login(email: String, password: String): Pair<String, User> {
        // The email is trimmed but the password is sent as typed, so leading or trailing spaces in
        // a password still count.
        val j = Api.post("auth/login",
            listOf("email" to email.trim(), "password" to password, "device" to deviceName()))
        return s(j, "token") to User.from(j.getJSONObject("user"))
    }

    // Google client id from the public config.
    suspend fun googleClientId(): String {
        // This GET on the public config endpoint sends no parameters.
        val j = Api.get("config")
        return s(j, "google_client_id")
    }

    suspend fun googleLogin(idToken: String): Pair<String, User> {
        val j = Api.post("auth/google",
            listOf("id_token" to idToken, "device" to deviceName()))
        return s(j, "token") to User.from(j.getJSONObject("user"))
    }

    suspend fun register(name: String, email: String, password: String): Pair<String, User> {
        val j = Api.post("auth/register",
            listOf("name" to name.trim(), "email" to email.trim(),
            "password" to password, "device" to deviceName()))
        return s(j, "token") to User.from(j.getJSONObject("user"))
    }

    suspend fun logout() {
        // runCatching swallows any exception from the logout request, so this call never throws
        // and the caller can go on clearing local state.
        runCatching { Api.post("auth/logout") }
    }

    // ── me ────────────────────────────────────────────────────────────
    suspend fun me(): Me {
        val j = Api.get("me")
        // Stats is built by position, so the order qr_count, scans_7d, biz_count must match the
        // order of Stats's constructor parameters.
        val st = j.getJSONObject("stats")
        return Me(
            user = User.from(j.getJSONObject("user")),
            stats = Stats(i(st, "qr_count"), i(st, "scans_7d"), i(st, "biz_count")),
            botUsername = s(j, "bot_username")
        )
    }

    // ── settings (cooldown + quiet hours) ────────────────────────────
    suspend fun saveSettings(cooldown: Int, quietFrom: String, quietTo: String): User {
        // The cooldown is sent as a decimal string, so 300 becomes "300". The quiet-hour strings
        // pass through unchanged, and the updated user comes back from the reply.
        val j = Api.post("settings/save",
            listOf("cooldown_seconds" to cooldown.toString(),
            "quiet_from" to quietFrom, "quiet_to" to quietTo))
        return User.from(j.getJSONObject("user"))
    }

    // ── telegram ──────────────────────────────────────────────────────
    suspend fun telegramLinkCode(): Pair<String, String> {
        // This POST takes no parameters. The result pairs the code first and the bot username
        // second.
        val j = Api.post("telegram/link")
        return s(j, "code") to s(j, "bot_username")
    }

    suspend fun telegramUnlink() {
        // The reply is ignored; only a thrown error signals failure.
        Api.post("telegram/unlink")
    }

    // ── qr ────────────────────────────────────────────────────────────
    suspend fun qrList(): List<Qr> {
        val items = Api.get("qr/list").getJSONArray("items")
        // Elements are mapped in index order, so the list keeps the server's order, and an empty
        // array gives an empty list.
        return (0 until items.length()).map { Qr.from(items.getJSONObject(it)) }
    }

    suspend fun qrGet(id: Int): Pair<QrDetail, List<Scan>> {
        val j = Api.get("qr/get", mapOf("id" to id.toString()))
        val scans = j.getJSONArray("scans")
        // A local helper lets map take a function reference; scans keep the array's order.
        fun mapScan(i: Int) = Scan.from(scans.getJSONObject(i))
        return QrDetail.from(j.getJSONObject("qr")) to (0 until scans.length()).map(::mapScan)
    }

    suspend fun qrCreate(type: String, label: String, note: String): QrDetail {
        val j = Api.post("qr/create",
            listOf("type" to type, "label" to label, "note" to note))
        return QrDetail.from(j.getJSONObject("qr"))
    }

    suspend fun qrSave(id: Int, text: Map<String, String>, flags: Map<String, Boolean>): Pair<QrDetail, List<String>> {
        // The parameters start with the id, then the text entries, then the flags, each in its
        // map's iteration order.
        val params = mutableListOf("id" to id.toString())
        text.forEach { (k, v) -> params.add(k to v) }
        // Booleans are encoded as "1" or "0", so a flag entry "x" to true is sent as x=1.
        flags.forEach { (k, v) -> params.add(k to if (v) "1" else "0") }
        val j = Api.post("qr/save", params)
        // optJSONArray gives null when "warnings" is absent, so toStringList is called on a
        // nullable receiver.
        return QrDetail.from(j.getJSONObject("qr")) to j.optJSONArray("warnings").toStringList()
    }

    suspend fun qrToggle(id: Int): Boolean {
        val j = Api.post("qr/toggle", listOf("id" to id.toString()))
        // The result is the active state read from the reply, not a local flip of the old value.
        return b(j, "is_active")
    }

    suspend fun qrClaim(code: String): QrDetail {
        val j = Api.post("qr/claim", listOf("code" to code.trim()))
        return QrDetail.from(j.getJSONObject("qr"))
    }

    // ── scans ─────────────────────────────────────────────────────────
    suspend fun recentScans(): List<Scan> {
        val items = Api.get("scans/recent").getJSONArray("items")
        return (0 until items.length()).map { Scan.from(items.getJSONObject(it)) }
    }

    // ── businesses ────────────────────────────────────────────────────
    suspend fun bizList(): List<Biz> {
        val items = Api.get("biz/list").getJSONArray("items")
        return (0 until items.length()).map { Biz.from(items.getJSONObject(it)) }
    }

    suspend fun bizGet(id: Int): BizEditData {
        val j = Api.get("biz/get", mapOf("id" to id.toString()))
        val bj = j.getJSONArray("buttons")
        val pj = j.getJSONArray("presets")
        // Presets are nested: each group object carries a group name and an items array of key and
        // label pairs. Groups and items keep their array order.
        val presets = (0 until pj.length()).map { i ->
            val obj = pj.getJSONObject(i)
            val items = obj.getJSONArray("items")
            PresetGroup(s(obj, "group"), (0 until items.length()).map { k ->
                val p = items.getJSONObject(k); Preset(s(p, "key"), s(p, "label"))
            })
        }
        return BizEditData(
            business = BizDetail.from(j.getJSONObject("business")),
            buttons = (0 until bj.length()).map { BizButton.from(bj.getJSONObject(it)) },
            presets = presets
        )
    }

    suspend fun bizCreate(name: String): Int {
        val j = Api.post("biz/create", listOf("business_name" to name.trim()))
        // Only the new business id is returned; the details must be fetched separately, for
        // example with bizGet.
        return i(j.getJSONObject("business"), "id")
    }

    suspend fun bizClaim(code: String): Int {
        val j = Api.post("biz/claim", listOf("code" to code.trim()))
        return i(j.getJSONObject("business"), "id")
    }

    suspend fun bizDelete(id: Int) {
        // The reply is ignored.
        Api.post("biz/delete", listOf("id" to id.toString()))
    }

    suspend fun bizSave(
        id: Int,
        text: Map<String, String>,
        hours: Map<String, String>,    // sent as "hours_<key>"
        buttons: List<BizButton>,
        newProfile: ByteArray?,
        newCover: ByteArray?,
    ): List<String> {
        // One multipart POST for all buttons; files ride alongside in the same request.
        val params = mutableListOf("id" to id.toString())
        text.forEach { (k, v) -> params.add(k to v) }
        // Hour keys are prefixed, so a key "mon" with value "9-17" is sent as hours_mon=9-17.
        hours.forEach { (k, v) -> params.add("hours_$k" to v) }
        val files = mutableListOf<FilePart>()
        // Each image is attached only when its bytes are non-null. The file name and JPEG type are
        // fixed whatever the bytes hold.
        newProfile?.let { files.add(FilePart("profile_image", "profile.jpg", "image/jpeg", it)) }
        newCover?.let { files.add(FilePart("cover_image", "cover.jpg", "image/jpeg", it)) }
        // Every button appends exactly one value to each of the twelve [] arrays, so the server
        // can match entries by position. Skipping a field for one button would shift every later
        // button's values.
        buttons.forEachIndexed { i, b ->
            params.add("button_titles[]" to b.title)
            params.add("button_colors[]" to b.color)
            params.add("button_icon_types[]" to b.iconType)
            params.add("button_actions[]" to b.action)
            params.add("button_icons[]" to b.emoji)
            // Buttons that are not of preset type still send an empty string here, so their slot
            // in the array is kept.
            params.add("button_presets[]" to if (b.iconType == "preset") b.iconValue else "")
            // Only keep the existing uploaded icon when this button is NOT
            // replacing it (no new file) and hasn't switched to a preset.
            params.add("button_icon_existing[]" to (if (b.iconType == "upload" && b.newIcon == null) b.iconValue else ""))
            params.add("button_urls[]" to b.url)
            // Existing popup image path always rides along.
            params.add("button_popup_existing[]" to b.popupImage)
            // "1" when this button's popup image is to be removed.
            params.add("button_popup_remove[]" to (if (b.removePopupImage) "1" else "0"))
            params.add("button_copy_texts[]" to b.copyText)
            params.add("button_notes[]" to b.note)
            // Fresh uploads are attached as indexed file parts.
            if (b.iconType == "upload" && b.newIcon != null) {
                // The part name carries the button's list index, so the third button uploads as
                // button_icon_files_2. The !! follows the null check just above.
                files.add(FilePart("button_icon_files_$i", "icon$i.png", "image/png", b.newIcon!!))
            }
            // A new popup image is sent only when the action is "popup"; on any other action it is
            // not uploaded.
            if (b.action == "popup" && b.newPopupImage != null) {
                files.add(FilePart("button_popup_files_$i", "popup$i.png", "image/png", b.newPopupImage!!))
            }
        }
        val j = Api.multipart("biz/save", params, files)
        // Only warnings are returned; a missing array is handled as in qrSave.
        return j.optJSONArray("warnings").toStringList()
    }

    // ── resolver ──────────────────────────────────────────────────────
    suspend fun resolve(text: String): Resolve {
        val j = Api.get("resolve", mapOf("text" to text))
        // Resolve is built by position as kind, id, url, text.
        return Resolve(s(j, "kind"), i(j, "id"), s(j, "url"), s(j, "text"))
    }

    /**
     * Manufacturer and model are joined by a space and cut to at most 100 characters.
     */
    private fun deviceName(): String =
        "${Build.MANUFACTURER} ${Build.MODEL}".take(100)
}
