/*
 * Shows the sign-in form and reports what was typed; it does no checking or network work itself.
 * The three field values live in saveable state inside this composable, while the caller supplies
 * isLoading and error. The button hands all three values to onLogin in the order company code,
 * email, password.
 */
package com.zenridor.driver.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenridor.driver.R
import com.zenridor.driver.ui.theme.accentColor
import com.zenridor.driver.ui.theme.bgColor
import com.zenridor.driver.ui.theme.dangerColor
import com.zenridor.driver.ui.theme.inkColor

/**
 * Sign-in form. The fields are passed to [onLogin] as typed; AppViewModel.login trims and checks
 * them.
 */
@Composable
fun LoginScreen(
    isLoading: Boolean,
    error: String?,
    onLogin: (String, String, String) -> Unit
) {
    // rememberSaveable keeps what was typed across rotation and process recreation, and the
    // password is kept there as well.
    var companyCode by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    // systemBarsPadding keeps the form clear of the status and navigation bars before the 24 dp
    // inner padding applies. Arrangement.Center places the whole form in the vertical middle of
    // the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor)
            .systemBarsPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            stringResource(R.string.login_title),
            color = inkColor, fontSize = 24.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.3).sp
        )
        Spacer(Modifier.height(24.dp))

        // singleLine on every field keeps the Enter key from adding a newline to the value passed
        // to onLogin.
        OutlinedTextField(
            value = companyCode,
            onValueChange = { companyCode = it },
            label = { Text(stringResource(R.string.field_company_code)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        // The Email keyboard type only changes the soft keyboard layout; it does not reject any
        // text.
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text(stringResource(R.string.field_email)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        // PasswordVisualTransformation masks only what is displayed. password still holds the
        // plain text that goes to onLogin.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text(stringResource(R.string.field_password)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth()
        )

        // A null or blank error takes no space: both the message and its spacer are skipped, so
        // the form does not shift by an empty line.
        if (!error.isNullOrBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(error, color = dangerColor, fontSize = 13.sp)
        }
        Spacer(Modifier.height(20.dp))

        // Disabled while signing in, so a second tap cannot start a second request.
        Button(
            onClick = { onLogin(companyCode, email, password) },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = accentColor,
                contentColor = inkColor,
                disabledContainerColor = accentColor.copy(alpha = 0.4f)
            )
        ) {
            // While isLoading, the spinner replaces the label inside the same 48 dp button, so the
            // button keeps its size. The disabled colour at 0.4 alpha shows that it cannot be
            // tapped.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = inkColor, strokeWidth = 2.dp)
            } else {
                Text(stringResource(R.string.btn_login), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
