/*
 * This is a password-reset screen. The user types an email, which is checked on every keystroke
 * and again when the button is pressed. If the address is valid, Firebase Authentication is asked
 * to send a reset email. StaticClass's progress overlay is shown while the request runs. The
 * completion listener then opens a success or failure dialog and removes the overlay. Validation
 * reports problems by setting the TextInputLayout's error, so the same message shows while typing
 * and on submit.
 */
package com.fenletro.dvtc.Registration

import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.android.material.textfield.TextInputLayout
import com.fenletro.dvtc.ModelClasses.StaticClass
import com.fenletro.dvtc.R

class ForgotActivity : AppCompatActivity() {

    lateinit var etEmail : EditText
    private lateinit var etEmailInputLayout : TextInputLayout
    private lateinit var btnForgot : Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot)

        etEmailInputLayout = findViewById(R.id.etEmailInputLayout)
        etEmail = findViewById(R.id.etEmailAddress)
        btnForgot = findViewById(R.id.btn_forgot)

        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }

        textChangeListener(etEmail)

        btnForgot.setOnClickListener {
            sendEmail()
        }
    }

    /**
     * Delegates to the dispatcher and then finishes explicitly, so a back press closes this
     * screen.
     */
    override fun onBackPressed() {
        super.onBackPressedDispatcher.onBackPressed()
        finish()
    }

    private fun textChangeListener(editTextSample: EditText){
        editTextSample.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Re-validates the whole field text on each change, so the error message updates
                // as the user types.
                if(editTextSample==etEmail)
                    validateEmail(etEmail.text.toString())
            }
            override fun afterTextChanged(s: Editable) {
            }
        })
    }

    internal fun validateEmail(email:String):Boolean{
        val inputTxt = email.trim()
        return if (inputTxt.isEmpty()) {
            etEmailInputLayout.error = "Email can't be empty"
            false
        }
        else if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            etEmailInputLayout.error = "Email is not correct"
            false
        } else
        {
            // An empty error clears the message left by an earlier failed check.
            etEmailInputLayout.error = ""
            true
        }
    }

    private fun sendEmail(){
        val emailId = etEmail.text.toString().trim()

        // Returns before any network call when the address is invalid; the field already shows the
        // reason.
        if (!validateEmail(emailId))  return

        StaticClass.showProgressingView(this)

        // The listener handles both outcomes, so the overlay is hidden after either dialog.
        FirebaseAuth.getInstance().sendPasswordResetEmail(emailId).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                StaticClass.alertDialog(this, "Email Sent", "Email sent to provided email successfully. Please check your email inbox/spam folder and reset your password using reset link.", "no")
            }
            else {
                // Every unsuccessful task shows this same message, whatever caused the failure.
                StaticClass.alertDialog(this, "Failed", "Please Provide registered email only.", "no")
            }
            StaticClass.hideProgressingView(this)
        }
    }
}
