package com.example.microsmart

import android.app.Application
import androidx.work.Configuration
import coil.ImageLoader

class MyApplication : Application(), coil.ImageLoaderFactory, Configuration.Provider {

    companion object {
        private var _instance: MyApplication? = null
        val instance: MyApplication
            get() = _instance ?: throw IllegalStateException("Application not initialized")
    }

    override fun onCreate() {
        super.onCreate()
        // Set first so helpers started below can use instance. Reading instance before this throws
        // IllegalStateException.
        _instance = this
        
        // Инициализируем логгер сразу при запуске приложения
        SipLogger.init(this)
        
        // Запускаем фоновый мониторинг состояния Щита
        com.example.microsmart.utils.ShieldMonitor.start(this)
    }

    // WorkManager starts on first use with this configuration (VoipService schedules the workers)
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun newImageLoader(): ImageLoader {
        // Image requests go through ApiClient's client instead of a separate one.
        return ImageLoader.Builder(this)
            .callFactory { request ->
                // Coil uses the app's shared OkHttpClient
                ApiClient.okHttpClient.newCall(request)
            }
            .build()
    }
}
