/*
 * Renders the cabinet's notification list into a LazyColumn from the shared notes state, with a
 * placeholder card when the list is empty. A click on an unread item updates local state first:
 * the note is replaced by a copy with unread cleared, the unread counter is recounted from the new
 * list, and only then is a mark-read request launched in the given scope. Thumbnails arrive as
 * base64 text and are decoded into bitmaps once per distinct string, and are skipped when they do
 * not decode.
 */
package ru.cylalia.siberia.ai.ui.screens

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.cylalia.siberia.ai.data.NotificationDto
import ru.cylalia.siberia.ai.data.SvoApiService
import ru.cylalia.siberia.ai.ui.theme.DesignTokens

private val TextPrimary = DesignTokens.navyDeep
private val TextSecondary = DesignTokens.muted

/**
 * Each call reads the state's current value, so the click handler works on the list as it is at
 * click time rather than when the item was built.
 */
private fun readNotes(notes: MutableState<List<NotificationDto>>) = notes.value

// A white rounded card with the given inner padding.
@Composable
private fun CardBlock(padding: PaddingValues, content: @Composable ColumnScope.() -> Unit) {
    // One shape object feeds both background and border, so the fill and the outline share the
    // same 14dp corners.
    val shape = RoundedCornerShape(14.dp)
    Column(
        Modifier.fillMaxWidth().background(Color.White, shape).border(1.dp, DesignTokens.line, shape).padding(padding),
        content = content,
    )
}

// Base64 image, optionally as a data URL; null when it does not decode.
private fun decodeThumbBitmap(thumb: String?): ImageBitmap? = runCatching {
    // substringAfter returns the whole string when the "base64," marker is absent, so both data
    // URLs and bare base64 work, and a null thumb becomes an empty string; a malformed string
    // makes Base64.decode throw, which runCatching turns into null.
    val bytes = Base64.decode(thumb.orEmpty().substringAfter("base64,"), Base64.DEFAULT)
    // decodeByteArray returns null for bytes that are not a recognised image, so the result is
    // null without any exception.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}.getOrNull()

/**
 * Содержимое LazyColumn со списком уведомлений кабинета.
 */
internal class NotesLazyListContent(
    private val notes: MutableState<List<NotificationDto>>,
    private val scope: CoroutineScope,
    private val api: SvoApiService,
    private val unread: MutableIntState,
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        // With an empty list the items call below adds nothing, so the placeholder card is the
        // only row.
        if (readNotes(notes).isEmpty()) {
            lazyColumn.item {
                CardBlock(padding = PaddingValues(12.dp)) {
                    Text("Пока нет уведомлений", color = TextPrimary, fontSize = 14.sp)
                }
            }
        }
        // No key is given, so rows are identified by their position in the list.
        lazyColumn.items(
            items = readNotes(notes),
        ) { n ->
            val cs = MaterialTheme.colorScheme
            // Unread rows get a faint primary tint at 12% alpha; read rows use the plain surface
            // colour.
            val bg = if (!n.unread) cs.surface else cs.primary.copy(alpha = 0.12f)
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Clicking a row that is already read does nothing: no state change and no
                        // request.
                        if (n.unread) {
                            // map builds a new list, and assigning it to the state is what
                            // triggers recomposition; editing elements in place would not be seen.
                            notes.value = readNotes(notes).map {
                                if (it.id == n.id) it.copy(unread = false) else it
                            }
                            // Recounting from the whole list rather than decrementing keeps the
                            // counter equal to the list, e.g. two entries sharing this id are both
                            // cleared and the count drops by two.
                            unread.intValue = readNotes(notes).count { it.unread }
                            // A failed request is discarded by runCatching, and the local change
                            // is not rolled back, so the note stays shown as read.
                            scope.launch { runCatching { api.markNotificationRead(n.id) } }
                        }
                    },
                shape = RoundedCornerShape(14.dp),
                color = bg,
                border = BorderStroke(1.dp, cs.outline.copy(alpha = 0.4f)),
            ) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The 8dp dot plus 10dp spacer appear only for unread notes, shifting their
                    // text 18dp to the right.
                    if (n.unread) {
                        Box(
                            modifier = Modifier
                                .padding(top = 6.dp)
                                .size(8.dp)
                                .background(cs.primary, CircleShape),
                        )
                        Spacer(Modifier.size(10.dp))
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            n.title ?: "Уведомление",
                            color = TextPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            n.body.orEmpty(),
                            color = TextSecondary,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                        if (!n.imageThumb.isNullOrBlank()) {
                            // Keyed on the thumb string, so the decode runs again only when the
                            // thumbnail changes, not on every recomposition.
                            val bitmap = remember(n.imageThumb) { decodeThumbBitmap(n.imageThumb) }
                            // A thumbnail that fails to decode is left out, with no error shown.
                            if (bitmap != null) {
                                Image(
                                    bitmap = bitmap,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .padding(top = 8.dp)
                                        .fillMaxWidth()
                                        .heightIn(max = 180.dp)
                                        .clip(RoundedCornerShape(12.dp)),
                                    contentScale = ContentScale.Fit,
                                )
                            }
                        }
                        // Keeps at most the first ten characters, which for an ISO-8601 timestamp
                        // is its calendar date; shorter strings show in full.
                        Text(
                            n.createdAt.orEmpty().take(10),
                            color = TextSecondary,
                            fontSize = 11.sp,
                            modifier = Modifier.padding(top = 6.dp),
                        )
                    }
                }
            }
        }
    }
}
