package be.pellerel.moun.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.data.Template
import be.pellerel.moun.ui.components.Field
import be.pellerel.moun.ui.components.PrimaryButton
import be.pellerel.moun.ui.components.SectionTitle
import be.pellerel.moun.ui.theme.Moun
import kotlinx.coroutines.CoroutineScope

// Content of the bottom sheet used to create a new output (summary or mind map).
@Composable
private fun ColumnScope.NewOutputSheetContent(
    index: Int,
    kind: String,
    templates: MutableState<List<Template>>,
    selectedKey: MutableState<String>,
    fieldValue: MutableState<String>,
    errorMessage: MutableState<String?>,
    scope: CoroutineScope,
    onGenerated: () -> Unit,
    onDismiss: () -> Unit
) {
    Column(
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .navigationBarsPadding()
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(if (kind == "summary") "Nouveau résumé" else "Carte mentale", color = Moun.ink, fontSize = 18.sp, fontWeight = FontWeight.Medium)

        if (kind == "summary") {
            SectionTitle("Modèle")
            Column {
                templates.value.forEach { template ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { selectedKey.value = template.key }
                            .padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = selectedKey.value == template.key,
                            onClick = { selectedKey.value = template.key },
                            colors = RadioButtonDefaults.colors(selectedColor = Moun.accent)
                        )
                        Column {
                            Text(template.name, color = Moun.ink)
                            // Templates without a description take a single line instead of
                            // leaving an empty gap.
                            if (template.description.isNotEmpty()) {
                                Text(template.description, color = Moun.muted, fontSize = 12.5.sp)
                            }
                        }
                    }
                }
            }
        }

        SectionTitle(if (kind == "summary") "Objectif (facultatif)" else "Angle (facultatif)")
        // The text is optional and is passed unchanged, empty included.
        Field(
            fieldValue.value,
            { fieldValue.value = it },
            if (kind == "summary") "Pour le client, en anglais, la partie budget…" else "Par client, par action…",
            Modifier.fillMaxWidth()
        )

        errorMessage.value?.let { Text(it, color = Moun.danger) }

        PrimaryButton("Rédiger", {
            // Clears the previous failure before each new request, so a message only shows while
            // the latest attempt's onError has set it.
            errorMessage.value = null
            if (kind == "summary") {
                Agent.generateSummary(
                    scope, index, selectedKey.value, fieldValue.value, onGenerated,
                    onError = { errorMessage.value = it }
                )
            } else {
                // Any kind other than "summary" lands here; this request never reads selectedKey,
                // so the template choice has no effect on it.
                Agent.generateMapMarkdown(
                    scope, index, fieldValue.value, onGenerated,
                    onError = { errorMessage.value = it }
                )
            }
        }, Modifier.fillMaxWidth())
    }
}
