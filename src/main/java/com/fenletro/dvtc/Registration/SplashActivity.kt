package com.fenletro.dvtc.Registration

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // LoginActivity goes on to the main screen when a user is already signed in
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
