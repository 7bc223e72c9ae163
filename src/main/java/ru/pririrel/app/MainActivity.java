package ru.pririrel.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

// Стартовая activity: регистрирует плагин звонка в мосте до его создания.
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(CallPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
