/*
 * Runs a sign-up screen that collects a name, mobile number, email, password and confirmation, and
 * checks each field as the user types and again on submit. Submitting shows a progress view and
 * fetches the Firebase installation ID. It then queries the "users" node for a record holding that
 * ID and stops with a dialog if one is found. Otherwise it creates a FirebaseAuth account and
 * writes a SignUpModel under the new uid before opening ReferralCodeActivity. The async steps
 * share firebaseIdentifier and databaseReference, so createUser and writeNewUser depend on the
 * installation callback having run first.
 */
package com.fenletro.dvtc.Registration

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.installations.FirebaseInstallations
import com.fenletro.dvtc.ModelClasses.SignUpModel
import com.fenletro.dvtc.ModelClasses.StaticClass
import com.fenletro.dvtc.R

class SignUp : AppCompatActivity() {

    lateinit var etEmail: EditText

    private lateinit var etSignupPassword: EditText
    lateinit var etConfPass: EditText
    private lateinit var auth: FirebaseAuth
    /**
     * Assigned only inside the installation-ID callback in signUpUser; createUser and writeNewUser
     * read it, so calling them before that callback has run would throw on the uninitialized
     * lateinit.
     */
    private lateinit var firebaseIdentifier: String

    private lateinit var tvRedirectLogin: TextView
    private lateinit var btnSignUp: Button

    private lateinit var etName: EditText
    private lateinit var etMobile: EditText

    private lateinit var etPasswordInputLayout: TextInputLayout
    private lateinit var etNameInputLayout: TextInputLayout

    private lateinit var etMobileInputLayout: TextInputLayout

    private lateinit var etEmailInputLayout: TextInputLayout
    private lateinit var etConfirmPasswordInputLayout: TextInputLayout

    /**
     * Starts at the database root; signUpUser repoints it to the "users" child, and writeNewUser
     * writes through whatever it points to at that moment, so records land at users/<uid> only
     * because the duplicate query ran first.
     */
    private var databaseReference: DatabaseReference = FirebaseDatabase.getInstance().reference


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        etEmail = findViewById(R.id.etSEmailAddress)


        etConfPass = findViewById(R.id.etSConfPassword)

        etSignupPassword = findViewById(R.id.etSPassword)


        etName = findViewById(R.id.etName)
        etMobile = findViewById(R.id.etMobile)

        btnSignUp = findViewById(R.id.btnSSigned)
        tvRedirectLogin = findViewById(R.id.tvRedirectLogin)

        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }


        etNameInputLayout = findViewById(R.id.etNameInputLayout)
        etMobileInputLayout = findViewById(R.id.etMobileInputLayout)
        etEmailInputLayout = findViewById(R.id.etEmailInputLayout)
        etPasswordInputLayout = findViewById(R.id.etPasswordInputLayout)

        etConfirmPasswordInputLayout = findViewById(R.id.etConfirmPasswordInputLayout)



        auth = FirebaseAuth.getInstance()

        // Each field gets its own watcher, so its error message appears or clears on every
        // keystroke rather than only when the button is pressed.
        textChangeListener(etName)
        textChangeListener(etMobile)
        textChangeListener(etEmail)
        textChangeListener(etSignupPassword)
        textChangeListener(etConfPass)


        btnSignUp.setOnClickListener {
            signUpUser()

        }
        tvRedirectLogin.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    /**
     * Passes the press to the dispatcher and then calls finish explicitly, so the screen closes
     * even if a registered callback consumes the back press.
     */
    override fun onBackPressed() {
        onBackPressedDispatcher.onBackPressed()
        finish()
    }


    private fun signUpUser() {
        val name = etName.text.toString()
        val mobileNo = etMobile.text.toString()
        val email = etEmail.text.toString()
        val password = etSignupPassword.text.toString()
        val confirmPassword = etConfPass.text.toString()
        // Validation stops at the first failing field; each validator sets only its own layout's
        // error, so fields after the failing one keep whatever error live typing last left on
        // them.
        if (!validateName(name)) {
            return
        }

        if (!validateMobile(mobileNo)) {
            return
        }

        if (!validateEmail(email)) {
            return
        }

        if (!validatePassword(password)) {
            return
        }
        if (!validateConfirmPassword(confirmPassword)) {
            return
        }
        // From here on, every async outcome, whether success, duplicate, failure or cancellation,
        // must hide this progress view, or it stays on screen.
        StaticClass.showProgressingView(this)
        try {
            // Captured by the database listener and set only when a returned child carries the
            // same identifier; otherwise it stays empty and the comparison below fails.
            var registeredIdentifier = ""
            FirebaseInstallations.getInstance().id.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    firebaseIdentifier = task.result.toString()
                    //Here checks if user already registered a account from this device
                    databaseReference = FirebaseDatabase.getInstance().reference.child("users")
                    // The query asks for users whose firebaseIdentifier field equals this device's
                    // installation ID, and the single-value listener fires once with the whole
                    // result.
                    databaseReference.orderByChild("firebaseIdentifier").equalTo(firebaseIdentifier).addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            if (dataSnapshot.exists()) {
                                // Children that do not deserialize into SignUpModel are skipped,
                                // and the loop stops at the first exact match.
                                for (postSnapshot in dataSnapshot.children) {
                                    val model = postSnapshot.getValue(SignUpModel::class.java) ?: continue
                                    if (model.firebaseIdentifier == firebaseIdentifier) {
                                        registeredIdentifier = model.firebaseIdentifier
                                        break
                                    }
                                }
                                // For example, if the installation ID is "X" and a stored user has
                                // firebaseIdentifier "X", the dialog opens and its OK button
                                // closes this screen; a result with no match falls through to
                                // createUser.
                                if (registeredIdentifier == firebaseIdentifier) {
                                    Log.d("temp", registeredIdentifier)

                                    StaticClass.hideProgressingView(this@SignUp)
                                    alertDialog(
                                        this@SignUp,
                                        "Account Info",
                                        "You can only create one account on one device",
                                        "finish"
                                    )
                                    return
                                } else {
                                    createUser(name, mobileNo, email, password)


                                }
                            } else createUser(name, mobileNo, email, password)
                        }

                        // A cancelled or denied query only hides the progress view, so the user
                        // gets no message and can press the button again.
                        override fun onCancelled(databaseError: DatabaseError) {
                            StaticClass.hideProgressingView(this@SignUp)

                        }
                    })
                } else {
                    // Reached when the installation ID cannot be obtained, in which case no
                    // database query or account creation happens.
                    Toast.makeText(this, "Task Not successful", Toast.LENGTH_SHORT).show()
                    StaticClass.hideProgressingView(this)
                }
            }
        } catch (e: Exception) {
            // Only exceptions thrown while the listener is being registered arrive here; failures
            // inside the callbacks run later and are handled in their own branches.
            StaticClass.hideProgressingView(this)
        }


    }

    /**
     * Succeeds only when the auth task succeeded and a current user exists; that user's uid
     * becomes the database key and is passed on with the stored installation ID.
     */
    fun createUser(name: String, mobileNo: String, email: String, password: String) {
        auth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener(this) {

                // The current user is checked before the task result, so a failed task still
                // reaches the inner else when some user is signed in.
                val user: FirebaseUser? = auth.currentUser
                if (user != null) {
                    if (it.isSuccessful) {
                        val userId = user.uid
                        writeNewUser(
                            name,
                            mobileNo,
                            email,
                            password,
                            userId,
                            firebaseIdentifier
                        )

                    } else {
                        Toast.makeText(this, "Singed Up Failed!", Toast.LENGTH_SHORT)
                            .show()
                        StaticClass.hideProgressingView(this)




                        Log.d("error0", it.exception.toString())
                    }
                } else {
                    Log.d("error1", it.exception.toString())
                    StaticClass.hideProgressingView(this)
                    Toast.makeText(this, "Singed Up Failed!", Toast.LENGTH_SHORT)
                        .show()
                }

            }
    }

    /**
     * Every field shares this helper; onTextChanged compares the watched field by identity to
     * choose which validator to run, and the other two callbacks do nothing.
     */
    private fun textChangeListener(editTextSample: EditText) {
        editTextSample.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {

                if (editTextSample == etName) {
                    validateName(etName.text.toString())
          } else if (editTextSample == etMobile) {
                    validateMobile(etMobile.text.toString())
          } else if (editTextSample == etEmail) {
                    validateEmail(etEmail.text.toString())
          } else if (editTextSample == etSignupPassword) {
                    validatePassword(etSignupPassword.text.toString())
          } else if (editTextSample == etConfPass) {
                    // The confirmation is re-checked only when its own field changes, so editing
                    // the password afterwards leaves the old match error until the confirmation is
                    // edited or the form is submitted.
                    validateConfirmPassword(etConfPass.text.toString())
                }
            }

        })
    }

    /**
     * The blank check comes first, so "   " gets the empty message rather than the length one;
     * "ab" is too short, and "abc" passes and clears the error by setting an empty string.
     */
    fun validateName(name: String): Boolean {
        if (name.isBlank()) {
            etNameInputLayout.error = "Name can't be empty"
            return false
        } else if (name.length < 3) {
            etNameInputLayout.error = "Name length is too short"
            return false
        } else {
            etNameInputLayout.error = ""
            return true
        }
    }

    /**
     * Only the length is checked: "12" fails, while "abc" passes, because no digit or format rule
     * is applied.
     */
    fun validateMobile(mobileNo: String): Boolean {
        if (mobileNo.isBlank()) {
            etMobileInputLayout.error = "Mobile number can't be empty"
            return false
        } else if (mobileNo.length < 3) {
            etMobileInputLayout.error = "Mobile no length is too short"
            return false
        } else {
            etMobileInputLayout.error = ""
            return true
        }
    }

    fun validateEmail(email: String): Boolean {

        if (email.isBlank()) {
            etEmailInputLayout.error = "Email can't be empty"
            return false
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            etEmailInputLayout.error = "Email is not correct"
            return false
        } else {
            etEmailInputLayout.error = ""
            return true
        }
    }

    /**
     * Requires at least six characters after the blank check: "12345" is too short and "123456"
     * passes.
     */
    fun validatePassword(password: String): Boolean {
        if (password.isBlank()) {
            etPasswordInputLayout.error = "Password can't be empty"
            return false
        } else if (password.length < 6) {
            etPasswordInputLayout.error = "Password length is too short"
            return false
        } else {
            etPasswordInputLayout.error = ""
            return true
        }
    }

    /**
     * Compares against the password field's current text, not a passed-in value, so it always
     * reflects whatever is typed there now.
     */
    fun validateConfirmPassword(confirmPassword: String): Boolean {
        if (confirmPassword.isBlank()) {
            etConfirmPasswordInputLayout.error = "Confirm Password can't be empty"
            return false
        } else if (etSignupPassword.text.toString() != confirmPassword) {
            etConfirmPasswordInputLayout.error = "Password and Confirm Password do not match"
            return false
        } else {
            etConfirmPasswordInputLayout.error = ""
            return true
        }
    }

    private fun writeNewUser(
        name: String, mobileNo: String, email: String,
        password: String,
        userId: String, firebaseIdentifier: String
    ) {
        // Fields are passed by position; the password slot is null, the random string comes from
        // getRandomString, and the last field starts as "0".
        val user = SignUpModel(
            name,
            mobileNo,
            email,
            null, // the password stays with FirebaseAuth alone
            userId,
            StaticClass.PARAMETER,
            firebaseIdentifier,
            getRandomString(),
            "0"
        )
        // On success the progress view is hidden, ReferralCodeActivity is started and this
        // activity finishes, so Back does not return to the sign-up form.
        databaseReference.child(userId).setValue(user).addOnSuccessListener {
            StaticClass.hideProgressingView(this)
            startActivity(Intent(this, ReferralCodeActivity::class.java))
            Toast.makeText(
                this, "Account created successfully", Toast.LENGTH_SHORT
            ).show()
            finish()
        }

            .addOnFailureListener {
                // Write failed
                StaticClass.hideProgressingView(this)
                Toast.makeText(
                    this,
                    "Something is wrong. Account creation failed!\n" + it.message,
                    Toast.LENGTH_SHORT
                ).show()
            }
    }

    /**
     * Draws 8 characters from 62 (26 upper, 26 lower, 10 digits) using Kotlin's default random
     * source, for example "aB3xQ9zK"; nothing checks the result against existing values.
     */
    private fun getRandomString(): String {
        val allowedChars = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        return (1..8)
            .map { allowedChars.random() }
            .joinToString("")
    }

    /**
     * With action "finish", the OK button calls finish on this SignUp activity, not on cxt; any
     * other action just dismisses the dialog.
     */
    fun alertDialog(cxt: Activity, title: String, message: String, action: String) {

        // Create AlertDialog
        val dlgAlert = AlertDialog.Builder(cxt, R.style.DialogTheme)
        dlgAlert.setTitle(title)
        dlgAlert.setMessage(message)
        dlgAlert.setIcon(R.mipmap.ic_launcher_foreground)
        dlgAlert.setPositiveButton(
            "Ok"
        ) { _: DialogInterface?, _: Int ->
            if ("finish" == action) {
                finish()
            }
        }

        // Create Alert using Builder
        val alert = dlgAlert.create()

        //Setting alert dialog properties
        alert.setCancelable(true)

        // The dialog is shown only while cxt is not finishing, and a BadTokenException from a
        // window that has gone away is swallowed, so in that case no dialog appears.
        if (!cxt.isFinishing) {
            try {

                alert.show()
            } catch (badTokenException: WindowManager.BadTokenException) {

            }
        }
    }
}
