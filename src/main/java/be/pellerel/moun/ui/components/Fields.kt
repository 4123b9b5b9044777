package be.pellerel.moun.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import be.pellerel.moun.ui.theme.Moun

private val fieldShape = RoundedCornerShape(14.dp)

/**
 * Text field on the faint surface. [label] shows inside the empty field; [secure] hides the
 * typed characters. One line unless [singleLine] is false.
 */
@Composable
fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: String? = null,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    minLines: Int = 1,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    secure: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier,
        placeholder = label?.let { { Text(it, color = Moun.muted, fontSize = 15.sp) } },
        singleLine = singleLine,
        maxLines = maxLines,
        minLines = minLines,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
        shape = fieldShape,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Moun.ink,
            unfocusedTextColor = Moun.ink,
            focusedContainerColor = Moun.surface,
            unfocusedContainerColor = Moun.surface,
            focusedBorderColor = Moun.accent,
            unfocusedBorderColor = Moun.line,
            cursorColor = Moun.accent,
        ),
    )
}

/** A box that looks like a [Field], for pickers and live rows; tappable when [onClick] is given. */
@Composable
fun FieldBox(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier
            .heightIn(min = 52.dp)
            .clip(fieldShape)
            .background(Moun.surface)
            .border(1.dp, Moun.line, fieldShape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}
