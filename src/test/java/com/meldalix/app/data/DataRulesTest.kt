package com.meldalix.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DataRulesTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var server: HttpServer
    private var status = 200; private var reply = ""
    private var query = ""; private var authHdr: String? = null; private var type = ""; private var body = ""

    @Before fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            query = ex.requestURI.query ?: ""; authHdr = ex.requestHeaders.getFirst("X-Auth-Token")
            type = ex.requestHeaders.getFirst("Content-Type") ?: ""
            body = String(ex.requestBody.readBytes(), Charsets.ISO_8859_1)
            val out = reply.toByteArray(); ex.sendResponseHeaders(status, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        server.start(); point(server.address.port)
    }

    @After fun stop() {
        server.stop(0); Api.token = null; Api.onUnauthorized = null
        System.clearProperty("meldalix.api.base")
    }

    private fun point(port: Int) = System.setProperty("meldalix.api.base", "http://127.0.0.1:$port/")
    private fun fail(code: Int, text: String): ApiException {
        status = code; reply = text
        return try { runBlocking { Api.get("x") }; throw AssertionError("no throw for $code") }
        catch (e: ApiException) { e }
    }

    @Test fun executeEnvelopeRules() {
        var e = fail(422, """{"ok":false,"error":"bad name","warnings":["w1","w2"]}""")
        assertEquals("bad name", e.message); assertEquals(422, e.code); assertEquals(listOf("w1", "w2"), e.warnings)
        e = fail(503, "<html>down</html>")
        assertTrue(e.message!!, e.message!!.contains("السيرفر عم يواجه مشكلة") && e.message!!.contains("(503)"))
        e = fail(404, "not json")
        assertTrue(e.message!!, e.message!!.contains("رد غير متوقع") && e.message!!.contains("(404)"))
        var calls = 0; Api.onUnauthorized = { calls++ }
        e = fail(401, """{"ok":false,"error":"expired"}""")
        assertEquals(1, calls); assertEquals(401, e.code); assertEquals("expired", e.message)
        status = 200; reply = """{"ok":true}"""; Api.token = "tok123"
        assertEquals(0, runBlocking { Api.get("qr/get", mapOf("id" to "5")) }.length())
        assertEquals("tok123", authHdr); assertEquals("r=qr/get&id=5", query)
        point(ServerSocket(0).use { it.localPort })
        e = try { runBlocking { Api.get("x") }; null } catch (x: ApiException) { x }!!
        assertEquals(0, e.code); assertTrue(e.message!!, e.message!!.contains("تعذّر الاتصال"))
    }

    @Test fun bizSaveKeepsButtonIndexesAligned() {
        reply = """{"ok":true,"data":{"warnings":["w"]}}"""
        val b0 = BizButton(action = "link", iconType = "emoji", newPopupImage = byteArrayOf(1), removePopupImage = true)
        val b1 = BizButton(iconType = "upload", newIcon = byteArrayOf(2), iconValue = "old.png",
            action = "popup", newPopupImage = byteArrayOf(3))
        val w = runBlocking {
            Repo.bizSave(7, mapOf("business_name" to "B"), mapOf("saturday" to "09-17"), listOf(b0, b1), byteArrayOf(9), null)
        }
        assertEquals(listOf("w"), w)
        val boundary = type.substringAfter("boundary=").trim('"')
        val parts = body.split("--$boundary").mapNotNull { p ->
            val name = Regex("name=\"([^\"]+)\"").find(p)?.groupValues?.get(1) ?: return@mapNotNull null
            name to p.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        }
        val byName = parts.groupBy({ it.first }, { it.second })
        byName.filterKeys { it.endsWith("[]") }.forEach { (k, v) -> assertEquals(k, 2, v.size) }
        assertEquals(12, byName.keys.count { it.endsWith("[]") })
        assertEquals(listOf("", ""), byName["button_presets[]"])
        assertEquals(listOf("", ""), byName["button_icon_existing[]"])
        assertEquals(listOf("1", "0"), byName["button_popup_remove[]"])
        val files = parts.filter { it.first.contains("_files_") || it.first.endsWith("_image") }.map { it.first }
        assertEquals(listOf("profile_image", "button_icon_files_1", "button_popup_files_1"), files)
        assertEquals(listOf("09-17"), byName["hours_saturday"])
    }

    @Test fun loadScaledShrinksAndEncodes() {
        fun png(w: Int, h: Int) = File(ctx.cacheDir, "i${w}x$h.png").apply {
            outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val big = Uri.fromFile(png(400, 200))
        val p = Images.loadScaled(ctx, big, 100, png = true)!!
        val bp = BitmapFactory.decodeByteArray(p, 0, p.size)
        assertEquals(100 to 50, bp.width to bp.height)
        assertEquals(listOf(0x89, 0x50, 0x4E, 0x47), p.take(4).map { it.toInt() and 0xFF })
        val j = Images.loadScaled(ctx, big, 100, png = false)!!
        assertEquals(listOf(0xFF, 0xD8), j.take(2).map { it.toInt() and 0xFF })
        val s = Images.loadScaled(ctx, Uri.fromFile(png(40, 30)), 100, png = true)!!
        val bs = BitmapFactory.decodeByteArray(s, 0, s.size)
        assertEquals(40 to 30, bs.width to bs.height)
        assertNull(Images.loadScaled(ctx, Uri.fromFile(File(ctx.cacheDir, "missing.png")), 100, png = true))
    }
}
