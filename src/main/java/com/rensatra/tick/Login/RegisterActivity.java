package com.rensatra.tick.Login;

/**
 * Registration has no endpoint either: like ForgotPasswordActivity it opens the house website.
 * LoginActivity hides its button while AppConfig.registrationEnabled is false.
 */
public class RegisterActivity extends ForgotPasswordActivity {
}
