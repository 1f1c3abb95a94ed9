package com.example.bluetooth_latency_util;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothCodecConfig;
import android.bluetooth.BluetoothCodecStatus;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.ParcelUuid;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The device stand-ins of the tests and the example, through Robolectric's shadows: the game's
 * activity on a phone with Bluetooth on, BLUETOOTH_CONNECT granted, a bonded headset that
 * advertises the A2DP sink, and A2DP and built-in speaker outputs.
 */
final class Phone {
    final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");

    Phone() {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(true);
        shadowOf(headset).setUuids(
                new ParcelUuid[] {ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB")});
        shadowOf(headset).setConnected(true);
        shadowOf(adapter).setBondedDevices(Set.of(headset));
        outputs(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    }

    void outputs(int... types) {
        List<AudioDeviceInfo> devices = new ArrayList<>();
        for (int type : types) {
            devices.add(AudioDeviceInfoBuilder.newBuilder().setType(type).build());
        }
        shadowOf((AudioManager) game.getSystemService(Context.AUDIO_SERVICE)).setOutputDevices(devices);
    }

    /** Hands in an A2DP proxy that reports codecType for the headset, or no codec status when null. */
    void proxyReporting(Integer codecType) {
        BluetoothA2dp a2dp = ReflectionHelpers.callConstructor(BluetoothA2dp.class,
                ClassParameter.from(Context.class, game), ClassParameter.from(BluetoothAdapter.class, adapter));
        if (codecType != null) {
            BluetoothCodecConfig config = new BluetoothCodecConfig.Builder().setCodecType(codecType).build();
            shadowOf(a2dp).setCodecStatus(headset, new BluetoothCodecStatus.Builder().setCodecConfig(config).build());
        }
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
    }
}
