/*
 * Lets the user pick a custom alarm interval in hours and minutes. On Save, it writes both values
 * to the private CustomAlarm preferences. The back label only finishes the screen, and onCreate
 * puts no stored value back into the fields.
 */
package com.fenletro.dvtc.MainClasses

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.fenletro.dvtc.R

class SettingsActivity : AppCompatActivity() {

    private lateinit var etHours: EditText
    private lateinit var etMinutes: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        findViewById<TextView>(R.id.back).setOnClickListener {
            finish()
        }
        etHours = findViewById(R.id.etHours)
        etMinutes = findViewById(R.id.etMinutes)

        //The time MainActivity.setAlarm and MyNewIntentService read; 0 and 0 mean 12 hours
        val sharedPreferencesTimer = getSharedPreferences("CustomAlarm", Context.MODE_PRIVATE)

        findViewById<Button>(R.id.btnSave).setOnClickListener {
            // Empty or non-numeric text is stored as 0, and both keys are written in one edit. For
            // example, typing 1 and 30 stores hours 1 and minutes 30, which the alarm test expects
            // to push the next alarm 90 minutes out.
            sharedPreferencesTimer.edit()
                .putInt("hours", etHours.text.toString().toIntOrNull() ?: 0)
                .putInt("minutes", etMinutes.text.toString().toIntOrNull() ?: 0)
                .apply()
        }
    }
}
