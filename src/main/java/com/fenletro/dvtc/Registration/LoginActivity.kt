/*
 * Runs a login screen backed by Firebase Authentication and the Firebase Realtime Database.
 * onCreate opens MainActivity when a user is already signed in, wires the fields, watchers and
 * click handlers, then calls checkPreviousRegistration, which fetches the installation ID and uses
 * a live "users" query to show or hide the sign-up link. The text watchers re-run validateEmail or
 * validatePassword on each keystroke, and login() runs the same checks before calling
 * signInWithEmailAndPassword. The query listener stays registered until onDestroy removes it
 * through databaseReference.
 */
package com.fenletro.dvtc.Registration

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.installations.FirebaseInstallations
import com.fenletro.dvtc.MainClasses.MainActivity
import com.fenletro.dvtc.ModelClasses.SignUpModel
import com.fenletro.dvtc.ModelClasses.StaticClass
import com.fenletro.dvtc.R

class LoginActivity : AppCompatActivity() {
    private lateinit var auth: FirebaseAuth
    lateinit var tvRedirectSignUp: TextView
    lateinit var btnLogin: Button
    /**
     * Set only when sign-in succeeds, just before MainActivity starts.
     */
    private var activeIntent : Intent? = null
    lateinit var etEmail : EditText
    lateinit var etPass : EditText
    private lateinit var forgotPassword : TextView
    private lateinit var etEmailInputLayout: TextInputLayout
    private lateinit var etPasswordInputLayout: TextInputLayout
    /**
     * Assigned only when the installation ID task succeeds, so it is read only inside that
     * callback's database listener.
     */
    lateinit var firebaseIdentifier : String
    /**
     * Starts at the database root and is reassigned to the "users" child in
     * checkPreviousRegistration. onDestroy calls removeEventListener on this same field.
     */
    private var databaseReference  = FirebaseDatabase.getInstance().reference
    /**
     * Stays null unless the installation ID task succeeded, so onDestroy skips removal in that
     * case.
     */
    private var registrationListener: ValueEventListener? = null



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        //Skip the login screen when a user is already signed in
        if(FirebaseAuth.getInstance().currentUser != null){
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            // No return or finish follows, so the rest of onCreate still runs, including view
            // setup and the registration check.
            startActivity(intent)
        }else Log.d("LoggedOut", "onAuthStateChanged:signed_out")



        tvRedirectSignUp = findViewById(R.id.tvRedirectSignUp)
        btnLogin = findViewById(R.id.btnLogin)
        etEmail = findViewById(R.id.etEmailAddress)
        etPass = findViewById(R.id.etPassword)
        forgotPassword = findViewById(R.id.forgot_password)
        etEmailInputLayout = findViewById(R.id.etEmailInputLayout)
        etPasswordInputLayout = findViewById(R.id.etPasswordInputLayout)
        auth = FirebaseAuth.getInstance()


        //Text change listener
        textChangeListener(etEmail)
        // These watchers read etEmail and etPass in their when branch, so they are registered only
        // after both fields are assigned above.
        textChangeListener(etPass)

        btnLogin.setOnClickListener(View.OnClickListener {
            login()
        })

        tvRedirectSignUp.setOnClickListener(View.OnClickListener {
            startActivity(Intent(this, SignUp::class.java))
           // finish removes this screen from the back stack when going to sign-up. The
           // forgot-password screen below leaves it in place.
           finish()
        })

        forgotPassword.setOnClickListener(View.OnClickListener {
            startActivity(Intent(this, ForgotActivity::class.java))
        })
        checkPreviousRegistration()
    }



    //Hides the sign-up link when this installation is already registered
    private fun checkPreviousRegistration(){
        FirebaseInstallations.getInstance().id
            .addOnCompleteListener(OnCompleteListener { task ->
                if (task.isSuccessful) {
                    firebaseIdentifier = task.result.toString()



                    // The listener watches this installation's records under "users" until the screen
                    // is destroyed, so every change to them updates the sign-up link again.
                    databaseReference = databaseReference.child("users")
                    // The query matches children whose firebaseIdentifier equals this
                    // installation's ID. addValueEventListener fires once with the current data
                    // and again on each change.
                    registrationListener = databaseReference.orderByChild("firebaseIdentifier").equalTo(firebaseIdentifier).addValueEventListener(object : ValueEventListener {

                        // Errors are ignored, so the link keeps whatever visibility it had.
                        override fun onCancelled(p0: DatabaseError) {
                        }

                        override fun onDataChange(snapshot: DataSnapshot) {
                            // Stays at its initial value unless a child parses to a SignUpModel
                            // with an equal identifier, so an empty snapshot leaves it unmatched.
                            var firebaseIdentifierCheck = ""
                            if(snapshot.exists()){
                                for (userSnapshot in snapshot.children){
                                    val model = userSnapshot.getValue(SignUpModel::class.java)
                                    if (model != null){
                                        Log.d("firebaseIdentifier", "$firebaseIdentifier\n${model.firebaseIdentifier}")
                                        // The query already filters by identifier, and this
                                        // re-check stops at the first matching model.
                                        if(model.firebaseIdentifier != firebaseIdentifier) continue
                                        else{
                                            firebaseIdentifierCheck = model.firebaseIdentifier
                                            break
                                        }

                                    }
                                }
                            }

                            // The link is shown when no record matched.
                            if (firebaseIdentifierCheck != firebaseIdentifier) tvRedirectSignUp.visibility = View.VISIBLE
                            else tvRedirectSignUp.visibility = View.GONE

                        }

                    })

                }
            })



    }



    override fun onDestroy() {
        registrationListener?.let { databaseReference.removeEventListener(it) }
        super.onDestroy()
    }

    private fun login(){
        val email = etEmail.text.toString()
        val pass = etPass.text.toString()

        // Validation short-circuits: when the email fails, the password check does not run and its
        // error text is not refreshed.
        if(!validateEmail(email)) return
        if(!validatePassword(pass)) return

        // The progress view is hidden on both outcomes by the call after the if/else. On success
        // it is hidden twice, the first time before MainActivity starts.
        StaticClass.showProgressingView(this)
        //Firebase Auth
        auth.signInWithEmailAndPassword(email, pass)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // Sign in success, open the main screen
                    StaticClass.hideProgressingView(this)
                    activeIntent = Intent(this, MainActivity::class.java)
                    startActivity(activeIntent)
                    finish()
                } else {
                    StaticClass.alertDialog(this, "Login Failed",
                        "Unable to login, Please check your email and password and try again!",
                        "no"
                    )
                }
                StaticClass.hideProgressingView(this)
            }
    }



    //To detect when the user interacts with the layout
    private fun textChangeListener (editTextSample: EditText){
        editTextSample.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
            }
            override fun onTextChanged(p0: CharSequence, start: Int, before:Int, count:Int ) {
                // Each watcher compares the EditText it was created for with the two fields by
                // equality, so only the matching field is revalidated.
                when (editTextSample) {
                    etEmail -> validateEmail(etEmail.text.toString())
                    etPass -> validatePassword(etPass.text.toString())
                }
            }
            override fun afterTextChanged(p0: Editable) {
            }

        })
    }



    /**
     * Returns true only for a non-blank string that Patterns.EMAIL_ADDRESS fully matches. As a
     * side effect it writes the matching message into the input layout's error on every call.
     */
    private fun validateEmail(email: String): Boolean{
        var isValid = false
        when {
            // The blank check comes first, so whitespace-only input shows the empty message rather
            // than the format message.
            email.isBlank() -> {
                etEmailInputLayout.error = "Email can't be empty"
            }
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> {
                etEmailInputLayout.error = "Email is not correct"
            }
            else -> {
                etEmailInputLayout.error = ""
                isValid = true
            }
        }
        return isValid
    }

    /**
     * Works like validateEmail: the first failing branch sets the error, and only the else branch
     * returns true.
     */
    private fun validatePassword(pass: String): Boolean {
        var isValid = false
        when{
            pass.isBlank() -> {
                etPasswordInputLayout.error = "Password can't be empty"
            }
            // Length counts characters, so "abcde" (5) is too short and "abcdef" (6) passes.
            // Whitespace-only input is caught by the blank check first.
            pass.length < 6 -> {
                etPasswordInputLayout.error = "Password length is too short"
            }
            else -> {
                isValid = true
                etPasswordInputLayout.error = ""
            }
        }
        return isValid
    }

}
