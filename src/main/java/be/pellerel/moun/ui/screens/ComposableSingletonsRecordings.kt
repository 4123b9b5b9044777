/*
 * Holds fixed pieces of a recordings list as composable lambdas with a LazyItemScope receiver, the
 * shape a lazy list item's content takes. Because each is a val on an object, it is created once
 * and the same instance is reused wherever it is referenced.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import be.pellerel.moun.ui.components.UploadsBanner
import be.pellerel.moun.ui.theme.Moun

object ComposableSingletonsRecordings {
    val titleItem: @Composable LazyItemScope.() -> Unit = { Text("Enregistrements", fontSize =
        30.sp, fontWeight = FontWeight.Bold, color = Moun.ink, modifier = Modifier.padding(top = 8.dp, bottom = 12.dp)) }

    /**
     * The Box only adds 12 dp of vertical padding around UploadsBanner.
     */
    val uploadsBannerItem: @Composable LazyItemScope.() -> Unit = { Box(Modifier.padding(vertical = 12.dp)) { UploadsBanner() } }

    /**
     * Muted, small text, spaced 10 dp above and below.
     */
    val loadingMoreItem: @Composable LazyItemScope.() -> Unit = { Text("Chargement de la suite", fontSize = 12.5.sp, color = Moun.muted, modifier = Modifier.padding(vertical = 10.dp)) }

    /**
     * Draws nothing; its only effect is 90 dp of height.
     */
    val bottomSpaceItem: @Composable LazyItemScope.() -> Unit = { Box(Modifier.height(90.dp)) }
}
