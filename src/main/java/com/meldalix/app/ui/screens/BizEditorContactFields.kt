/*
 * Shows contact inputs bound to fixed keys in a shared text map. Each field reads its value, or an
 * empty string when the key is absent, and writes edits back through setBizEditorText under the
 * same key. The three number fields use the phone keyboard, while email and the two links use the
 * email and URI keyboards. Each field has its own length cap.
 */
package com.meldalix.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import com.meldalix.app.ui.Field

@Composable
internal fun ColumnScope.SectionContact(
    text: MutableState<Map<String, String>>,
) {
    Field(text.value["phone1"] ?: "", {
        setBizEditorText(text, "phone1", it)
    }, "هاتف 1", keyboard = KeyboardType.Phone, maxLength = 30)
    Field(text.value["phone2"] ?: "", {
        setBizEditorText(text, "phone2", it)
    }, "هاتف 2", keyboard = KeyboardType.Phone, maxLength = 30)
    // The label asks for the country code, but this code does not check for it. It only passes the
    // 30-character cap.
    Field(text.value["whatsapp_number"] ?: "", {
        setBizEditorText(text, "whatsapp_number", it)
    }, "رقم واتساب (مع رمز الدولة)", keyboard = KeyboardType.Phone, maxLength = 30)
    Field(text.value["email"] ?: "", {
        setBizEditorText(text, "email", it)
    }, "البريد الإلكتروني", keyboard = KeyboardType.Email, maxLength = 190)
    Field(text.value["website_url"] ?: "", {
        setBizEditorText(text, "website_url", it)
    }, "الموقع الإلكتروني", keyboard = KeyboardType.Uri, maxLength = 1000)
    Field(text.value["location_url"] ?: "", {
        setBizEditorText(text, "location_url", it)
    }, "رابط Google Maps", keyboard = KeyboardType.Uri, maxLength = 1000)
}
