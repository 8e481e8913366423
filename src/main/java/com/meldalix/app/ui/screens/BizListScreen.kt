/*
 * Shows the user's businesses as tappable cards and offers a dialog to create a new one. A
 * LaunchedEffect keyed on the tick counter fetches the list from Repo, clears err first and stores
 * either the result or the error message. The when block then picks one of three views (error,
 * loading or the list) from the items and err pair. The create dialog keeps its own state while
 * open; on success it closes and navigates to the new business's route, and on failure it shows
 * the message and enables the confirm button again.
 */
package com.meldalix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import com.meldalix.app.data.Biz
import com.meldalix.app.data.Repo
import com.meldalix.app.ui.AppCard
import com.meldalix.app.ui.Brand
import com.meldalix.app.ui.EmptyState
import com.meldalix.app.ui.ErrorBox
import com.meldalix.app.ui.Field
import com.meldalix.app.ui.Loading
import com.meldalix.app.ui.Notice
import com.meldalix.app.ui.Routes

import kotlinx.coroutines.launch

/**
 * Business list with a "New business" button and create dialog.
 */
@Composable
fun BizListScreen(nav: NavHostController, modifier: Modifier = Modifier) {
    // A null value means nothing has loaded yet, while an empty list is a loaded result with no
    // businesses; the two are drawn differently below.
    var items by remember { mutableStateOf<List<Biz>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Bumping tick is the only way to reload, and the retry action of ErrorBox does exactly that,
    // which restarts the LaunchedEffect keyed on it.
    var tick by remember { mutableStateOf(0) }
    var creating by remember { mutableStateOf(false) }

    // Runs on first composition and again after every change of tick. A failure leaves items
    // untouched, so a list that was already loaded stays on screen and the error is not shown over
    // it.
    LaunchedEffect(tick) {
        err = null
        try {
            items = Repo.bizList()
        } catch (e: Exception) {
            err = e.message
        }
    }

    Box(modifier.fillMaxSize()) {
        when {
            // The error box appears only while nothing has loaded, and the err != null check in
            // the same condition guarantees the assertion holds.
            err != null && items == null -> ErrorBox(err!!) { tick++ }
            items == null -> Loading()
            else -> {
                // The two branches above have already handled a null items value, so the assertion
                // holds here.
                val list = items!!
                // The 96.dp bottom padding leaves room for the last card to scroll clear of the
                // floating button.
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 96.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    item {
                        Column {
                            Text(
                                "منشآتي",
                                color = Brand.onSurface,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Text(
                                "اختر المنشأة للعمل أو أنشئ منشأة جديدة",
                                color = Brand.onSurfaceSubtle,
                                fontSize = 12.sp,
                            )
                        }
                    }
                    // The header item is always emitted, and the empty-state card is added beneath
                    // it only when the loaded list has no entries.
                    if (list.isEmpty()) {
                        item {
                            EmptyState(
                                "مرحباً! لا توجد منشآت بعد.",
                                "أضف منشأتك الأولى (مطعم / عيادة / مقهى ...) لتبدأ التسويق.",
                            )
                        }
                    }
                    // Keying by id keeps each card's composition matched to its business across
                    // reloads; duplicate ids would make LazyColumn throw.
                    items(list, key = { it.id }) { b ->
                        AppCard(onClick = { nav.navigate(Routes.biz(b.id)) }, shape = RoundedCornerShape(18.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.size(40.dp).clip(CircleShape).background(Brand.goldSoft), contentAlignment = Alignment.Center) {
                                    Text("\uD83C\uDFE2", fontSize = 18.sp)
                                }
                                // weight(1f) gives the text column all the width left over by the
                                // badge and the arrow, so a long name is cut with an ellipsis
                                // instead of pushing the arrow off the card.
                                Column(Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 2.dp)) {
                                    Text(b.name, color = Brand.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text(b.category, color = Brand.onSurfaceSubtle, fontSize = 11.sp)
                                }
                                Text(
                                    ">", color = Brand.gold, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                                    modifier = Modifier.padding(end = 4.dp),
                                )
                            }
                        }
                    }
                }
            }
        }

        // Declared after the list inside the Box, so it is drawn on top of it; it only sets
        // creating, and the dialog below does the rest.
        ExtendedFloatingActionButton(
            onClick = { creating = true },
            containerColor = Brand.gold,
            contentColor = Brand.onAccent,
            icon = { Text("+") },
            text = { Text("منشأة جديدة") },
            modifier = Modifier.align(Alignment.BottomStart).padding(20.dp),
        )

        // State remembered inside this branch is discarded when creating becomes false, so each
        // reopening starts with an empty name, no error and busy false.
        if (creating) {
            var name by remember { mutableStateOf("") }
            var busy by remember { mutableStateOf(false) }
            var err2 by remember { mutableStateOf<String?>(null) }
            // The scope belongs to this branch, so closing the dialog cancels a create call that
            // is still pending.
            val scope = rememberCoroutineScope()
            // Back presses and outside taps are ignored while busy, and the cancel button is
            // disabled too, so the dialog stays open until the request finishes.
            AlertDialog(
                onDismissRequest = { if (!busy) creating = false },
                title = { Text("منشأة جديدة", fontWeight = FontWeight.Bold) },
                containerColor = Brand.surface,
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        err2?.let { Notice(it, error = true) }
                        Field(name, { name = it }, "اسم النشاط", placeholder = "مثلاً: مطعم الأصالة", maxLength = 150)
                    }
                },
                confirmButton = {
                    TextButton(
                        enabled = !busy,
                        onClick = {
                            busy = true
                            err2 = null
                            scope.launch {
                                // busy was set before launching, which disables the confirm button
                                // so a double tap cannot start two creations.
                                try {
                                    // The returned value is used as the route argument, just as
                                    // b.id is for the cards in the list.
                                    val created = Repo.bizCreate(name)
                                    creating = false
                                    nav.navigate(Routes.biz(created))
                                } catch (e: Exception) {
                                    // The typed name is kept and busy is reset, so the user can
                                    // correct the name and try again.
                                    err2 = e.message
                                    busy = false
                                }
                            }
                        },
                    ) { Text("إنشاء", color = Brand.gold, fontWeight = FontWeight.Bold) }
                },
                dismissButton = { TextButton(onClick = { creating = false }, enabled = !busy) { Text("إلغاء") } },
            )
        }
    }
}
