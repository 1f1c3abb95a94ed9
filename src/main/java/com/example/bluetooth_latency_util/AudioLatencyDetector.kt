package com.example.bluetooth_latency_util

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothCodecConfig
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat

/**
 * Estimates audio latency for connected Bluetooth headphones
 */
object AudioLatencyDetector {

    private const val TAG = "AudioLatencyDetector"
    /**
     * This is used when no matching bonded device is found, when the codec cannot be read, or when
     * the codec type is not in CODEC_LATENCY_MAP.
     */
    private const val DEFAULT_BLUETOOTH_LATENCY = 180 // ms

    // Codec type to latency mapping (in milliseconds)
    private val CODEC_LATENCY_MAP = mapOf(
        BluetoothCodecConfig.SOURCE_CODEC_TYPE_SBC to 220,
        BluetoothCodecConfig.SOURCE_CODEC_TYPE_AAC to 160,
        BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX to 125,
        BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX_HD to 210,
        BluetoothCodecConfig.SOURCE_CODEC_TYPE_LDAC to 200,
        BluetoothCodecConfig.SOURCE_CODEC_TYPE_LC3 to 10,
        BluetoothCodecConfig.SOURCE_CODEC_TYPE_OPUS to 100
    )

    /**
     * Get estimated audio latency for connected Bluetooth device
     * Returns latency in milliseconds, or 0 if no Bluetooth audio device is connected
     */
    @JvmStatic
    fun getBluetoothLatency(context: Context): Int {
        try {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

            // Check if Bluetooth is available and enabled
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                Log.d(TAG, "Bluetooth is not available or not enabled")
                // 0 means "no Bluetooth audio". The permission check, the AudioManager check and
                // both catch blocks return the same value.
                return 0
            }

            // Check permissions on Android 12+ (API 31+)
            if (!hasBluetoothPermissions(context)) {
                Log.w(TAG, "Bluetooth permissions not granted")
                return 0
            }

            // Check if Bluetooth audio is actually connected via AudioManager
            if (!isBluetoothAudioConnected(context)) {
                Log.d(TAG, "No Bluetooth audio device connected")
                return 0
            }

            // Get a bonded A2DP device
            val connectedDevice = getConnectedA2dpDevice(bluetoothAdapter, context)
            // By this point AudioManager has reported an A2DP output, so a missing bonded device
            // gives 180 ms, not 0.
            if (connectedDevice == null) {
                Log.d(TAG, "Could not get connected A2DP device, returning default latency")
                return DEFAULT_BLUETOOTH_LATENCY
            }

            // Try to get codec info using reflection (for Android 8.0+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val codecLatency = detectCodecWithReflection(context, connectedDevice)
                if (codecLatency > 0) {
                    return codecLatency
                }
            }

            // Fallback to default latency
            Log.d(TAG, "Using default Bluetooth latency")
            return DEFAULT_BLUETOOTH_LATENCY

        } catch (e: SecurityException) {
            Log.e(TAG, "SecurityException - Missing permissions: ${e.message}")
            return 0
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get Bluetooth latency: ${e.message}", e)
            return 0
        }
    }

    /**
     * Check if required Bluetooth permissions are granted
     */
    private fun hasBluetoothPermissions(context: Context): Boolean {
        // Below API 31 there is no BLUETOOTH_CONNECT runtime permission, so the check always
        // passes.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ (API 31+)
            ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            // Android 11 and below
            true // Permissions granted at install time
        }
    }

    /**
     * Check if Bluetooth audio is connected by querying AudioManager
     */
    private fun isBluetoothAudioConnected(context: Context): Boolean {
        return try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)

            // Only A2DP outputs count. A device that exposes only SCO makes this false, and the
            // caller returns 0.
            val hasBluetoothDevice = devices.any { device ->
                device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
            }

            if (hasBluetoothDevice) {
                Log.d(TAG, "Bluetooth A2DP device detected via AudioDeviceInfo")
            }

            hasBluetoothDevice
        } catch (e: Exception) {
            Log.e(TAG, "Error checking Bluetooth audio connection: ${e.message}")
            false
        }
    }

    /**
     * Get the first bonded device that is connected and advertises an A2DP service UUID
     */
    private fun getConnectedA2dpDevice(
        bluetoothAdapter: BluetoothAdapter,
        context: Context
    ): BluetoothDevice? {
        return try {
            val pairedDevices = bluetoothAdapter.bondedDevices
            // The result is the first connected match in bonded-set order. Devices whose uuids is
            // null count as no match.
            pairedDevices?.firstOrNull { device ->
                // Check if device is connected (hidden API) and supports A2DP
                device.javaClass.getMethod("isConnected").invoke(device) == true &&
                device.uuids?.any { uuid ->
                    // A2DP Sink UUID
                    uuid.toString().contains("0000110b", ignoreCase = true) ||
                    // A2DP Source UUID
                    uuid.toString().contains("0000110a", ignoreCase = true)
                } ?: false
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "SecurityException in getConnectedA2dpDevice: ${e.message}")
            null
        } catch (e: Exception) {
            Log.e(TAG, "Error getting connected A2DP device: ${e.message}")
            null
        }
    }

    /**
     * Detect codec using reflection to access hidden Android APIs
     * Compatible with Android 8.0+ (API 26+)
     */
    private fun detectCodecWithReflection(context: Context, device: BluetoothDevice): Int {
        var a2dpProxy: BluetoothProfile? = null
        try {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

            // -1 means no codec was read. The caller only accepts values above 0, so -1 falls
            // through to DEFAULT_BLUETOOTH_LATENCY.
            var latencyResult = -1
            var waitEnded = false
            val latch = Object()

            // Service listener that reads the codec once the A2DP proxy arrives
            val serviceListener = object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
                    try {
                        // Use Reflection to call getCodecStatus (Hidden API)
                        val getCodecStatusMethod = proxy?.javaClass?.getMethod(
                            "getCodecStatus",
                            BluetoothDevice::class.java
                        )

                        val codecStatus = getCodecStatusMethod?.invoke(proxy, device)

                        if (codecStatus != null) {
                            // BluetoothCodecStatus contains config and capabilities
                            val getCodecConfigMethod = codecStatus.javaClass.getMethod("getCodecConfig")
                            val config = getCodecConfigMethod.invoke(codecStatus)

                            if (config != null) {
                                // Get Codec Type
                                val codecType = config.javaClass.getMethod("getCodecType").invoke(config) as Int

                                // A codec type that is missing from the map still yields a result:
                                // 180 ms from DEFAULT_BLUETOOTH_LATENCY, never -1.
                                latencyResult = CODEC_LATENCY_MAP[codecType] ?: DEFAULT_BLUETOOTH_LATENCY
                                Log.d(TAG, "Detected codec: ${getCodecName(codecType)} with latency: ${latencyResult}ms")
                            }
                        }
                    } catch (e: NoSuchMethodException) {
                        // This catch also covers getMethod("getCodecConfig") on the status object,
                        // not only getCodecStatus.
                        Log.w(TAG, "Hidden API 'getCodecStatus' not accessible via reflection on this device.")
                    } catch (e: Exception) {
                        Log.e(TAG, "Error reading codec via reflection: ${e.message}")
                    } finally {
                        // Signal that we are done (even if we failed, the callback ran)
                        synchronized(latch) {
                            // The proxy is kept outside the listener so the normal path and both
                            // catch blocks can close it. One that arrives after the wait has ended
                            // is closed here, as the caller no longer does.
                            if (waitEnded) bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, proxy) else a2dpProxy = proxy
                            // Notify runs in finally, so a waiting caller wakes up even when
                            // reflection fails and latencyResult stays -1.
                            latch.notify()
                        }
                    }
                }

                override fun onServiceDisconnected(profile: Int) {
                }
            }

            // Request the A2DP Profile
            val success = bluetoothAdapter.getProfileProxy(
                context,
                serviceListener,
                BluetoothProfile.A2DP
            )

            if (!success) {
                Log.w(TAG, "Failed to get BluetoothA2dp proxy")
                // The caller treats -1 the same as an unreadable codec and uses the default
                // latency.
                return -1
            }

            // Wait up to 500 ms for the callback to deliver a result
            synchronized(latch) {
                // The wait is skipped when the callback has already stored a codec latency.
                // Otherwise it is capped at 500 ms, and -1 comes back if no result arrives in that
                // time.
                if (latencyResult == -1) {
                    try {
                        latch.wait(500)
                    } catch (e: InterruptedException) {
                        Log.w(TAG, "Wait interrupted: ${e.message}")
                    }
                }
                waitEnded = true
            }

            // Release the proxy
            val proxy = a2dpProxy
            if (proxy != null) {
                try {
                    // Each successful getProfileProxy is matched by closeProfileProxy once the
                    // proxy has been received.
                    bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, proxy)
                } catch (e: Exception) {
                    Log.e(TAG, "Error closing proxy: ${e.message}")
                }
            }

            return latencyResult

        } catch (e: SecurityException) {
            Log.e(TAG, "SecurityException in detectCodecWithReflection: ${e.message}")
            val proxy = a2dpProxy
            if (proxy != null) {
                try {
                    BluetoothAdapter.getDefaultAdapter()?.closeProfileProxy(BluetoothProfile.A2DP, proxy)
                } catch (e2: Exception) {
                    Log.e(TAG, "Error closing proxy: ${e2.message}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error detecting codec with reflection: ${e.message}")
            val proxy = a2dpProxy
            if (proxy != null) {
                try {
                    BluetoothAdapter.getDefaultAdapter()?.closeProfileProxy(BluetoothProfile.A2DP, proxy)
                } catch (e2: Exception) {
                    Log.e(TAG, "Error closing proxy: ${e2.message}")
                }
            }
        }

        return -1
    }

    /**
     * Get human-readable codec name
     */
    @JvmStatic
    fun getCodecName(codecType: Int): String {
        // These codes must stay in step with the keys of CODEC_LATENCY_MAP, so that the logged
        // name matches the latency that was used.
        return when (codecType) {
            BluetoothCodecConfig.SOURCE_CODEC_TYPE_SBC -> "SBC"
            BluetoothCodecConfig.SOURCE_CODEC_TYPE_AAC -> "AAC"
            BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX -> "aptX"
            BluetoothCodecConfig.SOURCE_CODEC_TYPE_APTX_HD -> "aptX HD"
            BluetoothCodecConfig.SOURCE_CODEC_TYPE_LDAC -> "LDAC"
            BluetoothCodecConfig.SOURCE_CODEC_TYPE_LC3 -> "LC3"
            BluetoothCodecConfig.SOURCE_CODEC_TYPE_OPUS -> "OPUS"
            else -> "Unknown"
        }
    }

    /**
     * Get connected audio device type for debugging
     */
    @JvmStatic
    fun getConnectedAudioDeviceType(context: Context): String {
        return try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)

            // Output types not listed here are dropped, so a device with only unlisted outputs
            // reports "No audio devices detected".
            val deviceTypes = devices.mapNotNull { device ->
                when (device.type) {
                    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth A2DP"
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth SCO"
                    AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "Wired Headphones"
                    AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Wired Headset"
                    AudioDeviceInfo.TYPE_USB_DEVICE -> "USB Device"
                    AudioDeviceInfo.TYPE_USB_HEADSET -> "USB Headset"
                    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Built-in Speaker"
                    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "Built-in Earpiece"
                    else -> null
                }
            }

            // Example: an A2DP output plus the speaker give "Bluetooth A2DP, Built-in Speaker".
            deviceTypes.takeIf { it.isNotEmpty() }?.joinToString(", ") ?: "No audio devices detected"
        } catch (e: Exception) {
            Log.e(TAG, "Error getting audio device type: ${e.message}")
            "Error"
        }
    }
}
