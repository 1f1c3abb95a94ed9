package com.example.bluetooth_latency_util;

import android.bluetooth.BluetoothCodecConfig;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the game's part (the game is the host and is not rebuilt): like the engine's Java bridge,
 * it finds the plug-in by class name, hands it the game's activity and prints what the three
 * static calls return. Robolectric's shadows stand in for the phone and an AAC headset.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void game() throws Exception {
        Phone phone = new Phone();
        int codec = BluetoothCodecConfig.SOURCE_CODEC_TYPE_AAC;
        phone.proxyReporting(codec);
        Class<?> plugin = Class.forName("com.example.bluetooth_latency_util.AudioLatencyDetector");
        System.out.println("Bluetooth latency: "
                + plugin.getMethod("getBluetoothLatency", Context.class).invoke(null, phone.game) + " ms");
        System.out.println("Output devices: "
                + plugin.getMethod("getConnectedAudioDeviceType", Context.class).invoke(null, phone.game));
        System.out.println("Codec " + codec + ": " + plugin.getMethod("getCodecName", int.class).invoke(null, codec));
    }
}
