package com.example.zunio

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.fragment.app.FragmentActivity
import com.example.zunio.ui.theme.ZunioPurple

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as ZunioApp).container
        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = ZunioPurple)) { ZunioRoot(container) }
        }
    }
}
