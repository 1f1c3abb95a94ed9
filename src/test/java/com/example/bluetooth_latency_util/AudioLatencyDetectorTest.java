/*
 * Tests the static AudioLatencyDetector calls against a Robolectric phone. Before each test, Phone
 * builds that phone again with an A2DP and a speaker output. Each test then changes one part of
 * it, such as the codec the A2DP proxy reports, the outputs, the permission, the adapter state,
 * the bonded devices or the headset's UUIDs. It asserts the latency in milliseconds or the text
 * returned. Tests that check latency call proxyReporting first, because Phone's constructor
 * installs no A2DP proxy.
 */
package com.example.bluetooth_latency_util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothCodecConfig;
import android.bluetooth.BluetoothDevice;
import android.media.AudioDeviceInfo;
import java.util.LinkedHashSet;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class AudioLatencyDetectorTest {
    private Phone phone;

    @Before
    public void headsetConnected() {
        // A new Phone for each test keeps permission, adapter and output changes from carrying
        // over into the next test.
        phone = new Phone();
    }

    @Test
    public void latencyIsThatOfTheCodecInUse() {
        phone.proxyReporting(BluetoothCodecConfig.SOURCE_CODEC_TYPE_LDAC);
        assertEquals(200, AudioLatencyDetector.getBluetoothLatency(phone.game));
        BluetoothDevice otherHeadset = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(otherHeadset).setUuids(phone.headset.getUuids());
        // LinkedHashSet puts otherHeadset ahead of the original headset in the bonded set.
        shadowOf(phone.adapter).setBondedDevices(new LinkedHashSet<>(List.of(otherHeadset, phone.headset)));
        // The new proxy reports LDAC only for phone.headset, so the assertion still expects 200
        // with another bonded headset listed first.
        phone.proxyReporting(BluetoothCodecConfig.SOURCE_CODEC_TYPE_LDAC);
        assertEquals(200, AudioLatencyDetector.getBluetoothLatency(phone.game));
    }

    @Test
    public void latencyIsZeroWithoutBluetoothAudio() {
        phone.proxyReporting(BluetoothCodecConfig.SOURCE_CODEC_TYPE_AAC);
        // With only an SCO output, the assertion expects 0 even though the proxy reports AAC.
        phone.outputs(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        assertEquals(0, AudioLatencyDetector.getBluetoothLatency(phone.game));
        phone.outputs(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP);
        shadowOf(phone.game.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(0, AudioLatencyDetector.getBluetoothLatency(phone.game));
        // Each later case first undoes the previous change, so only one condition is off at a
        // time.
        shadowOf(phone.game.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(phone.adapter).setEnabled(false);
        assertEquals(0, AudioLatencyDetector.getBluetoothLatency(phone.game));
    }

    @Test
    public void latencyIsTheDefaultWhenTheCodecIsNotKnown() {
        phone.proxyReporting(BluetoothCodecConfig.SOURCE_CODEC_TYPE_INVALID);
        assertEquals(180, AudioLatencyDetector.getBluetoothLatency(phone.game));
        phone.proxyReporting(null);
        assertEquals(180, AudioLatencyDetector.getBluetoothLatency(phone.game));
        phone.proxyReporting(BluetoothCodecConfig.SOURCE_CODEC_TYPE_LDAC);
        // Without UUIDs the headset no longer advertises the A2DP sink, and the default of 180 is
        // expected.
        shadowOf(phone.headset).setUuids(null);
        assertEquals(180, AudioLatencyDetector.getBluetoothLatency(phone.game));
    }

    @Test
    public void codecNames() {
        assertEquals("LDAC", AudioLatencyDetector.getCodecName(BluetoothCodecConfig.SOURCE_CODEC_TYPE_LDAC));
        assertEquals("Unknown", AudioLatencyDetector.getCodecName(7));
    }

    @Test
    public void outputDevicesAreListed() {
        // The expected text follows the order of Phone's outputs call.
        assertEquals("Bluetooth A2DP, Built-in Speaker", AudioLatencyDetector.getConnectedAudioDeviceType(phone.game));
        phone.outputs();
        assertEquals("No audio devices detected", AudioLatencyDetector.getConnectedAudioDeviceType(phone.game));
    }
}
