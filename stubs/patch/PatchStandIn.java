package patch;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zenrenor.mpatchandroidapp.spatchhost.BluetoothLeService;

import app.storage.StoragePaths;
import device.protocol.CommandBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the MC100 ECG patch, a device that is not rebuilt here. Under Robolectric's
 * Bluetooth shadows it advertises as an MC100 patch (to the LE scan and to classic discovery),
 * accepts the GATT link of the app's BluetoothLeService, answers the session commands (device
 * information, mode, host key, start) and then streams a synthetic ECG at a given rate, with
 * battery and lead, every half second, and its activity level and beats every second. It also does the host's part of starting the app's
 * Bluetooth: turns the adapter on and hands bindService the app's service.
 */
public class PatchStandIn {
    public static final int RATE = 256;
    static final UUID SERVICE = UUID.fromString("6e400001-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("6e400002-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("6e400003-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String address;
    public final String name;
    public int bpm;
    public int battery = 90;
    /** Activity level 0..9 sent in the IMU packet once a second. */
    public int activity = 2;
    public boolean leadOn = true;
    public boolean answering = true;
    public boolean streaming;
    /** False while out of range: no advertising, no link. */
    public boolean inRange = true;
    public int sequence;
    public final List<Integer> commands = new ArrayList<>();

    private final Application app;
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<ScanCallback> advertisedTo = new HashSet<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private boolean announced;
    private BluetoothLeService service;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notifyCharacteristic;

    /** The patch with the given address, beating at bpm; its name is "(app name)-MC100". */
    public PatchStandIn(Application app, String address, int bpm) {
        this.app = app;
        this.address = address;
        this.bpm = bpm;
        this.name = appFolderName() + "-MC100";
        this.adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The app's folder on external storage is named after the app, as the patch's name is. */
    private static String appFolderName() {
        return new File(StoragePaths.rootDir).getName();
    }

    /** Turns Bluetooth on, makes the app's service bindable and starts the patch's loop. */
    public PatchStandIn install() {
        shadowOf(adapter).setEnabled(true);
        service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(new Intent()));
        handler.post(this::tick);
        return this;
    }

    public BluetoothDevice device() {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        return device;
    }

    /** The link drops, as when the patch goes out of range; inRange brings it back. */
    public void dropLink() {
        inRange = false;
        streaming = false;
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(address);
            gatt = null;
        }
        advertisedTo.clear();
    }

    private void tick() {
        handler.postDelayed(this::tick, 100);
        if (!inRange) return;
        advertise();
        if (adapter.isDiscovering() && !announced) {
            announced = true;
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device()));
        }
        if (!adapter.isDiscovering()) announced = false;
        // a link the app asked for still has the app's own callback; one attached before has this stand-in's
        BluetoothGatt appGatt = service.gatts.get(address);
        if (appGatt != null && shadowOf(appGatt).getGattCallback() == service.gattCallback) attach(appGatt);
    }

    private void advertise() {
        if (adapter.getBluetoothLeScanner() == null) return;
        Set<ScanCallback> active = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
        advertisedTo.retainAll(active);
        for (ScanCallback callback : active) {
            if (advertisedTo.add(callback)) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device(), ScanRecord.parseFromBytes(scanRecord()), -50, 0));
            }
        }
    }

    /** 62 bytes; packet id "SH" at 25-26 and firmware 1.0.3 at 57-59, as PatchUtils reads them. */
    private static byte[] scanRecord() {
        byte[] record = new byte[62];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = 58;
        record[4] = (byte) 0xFF;
        record[25] = 0x53;
        record[26] = 0x48;
        record[57] = 1;
        record[58] = 0;
        record[59] = 3;
        return record;
    }

    /** Offers its service (a write and a notify characteristic) and reports the link as up. */
    private void attach(BluetoothGatt appGatt) {
        gatt = appGatt;
        BluetoothGattService gattService = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(write);
        gattService.addCharacteristic(notifyCharacteristic);
        shadowOf(gatt).addDiscoverableService(gattService);
        shadowOf(gatt).allowCharacteristicNotification(notifyCharacteristic);
        appCallback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                if (state == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                    // the app closed the link: the patch ends its session
                    gatt = null;
                    streaming = false;
                }
                appCallback.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                appCallback.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue().clone();
                handler.post(() -> receive(value));
                appCallback.onCharacteristicWrite(g, c, status);
            }
        });
        shadowOf(gatt).notifyConnection(address);
    }

    /** Collects written bytes into frames [command, lenLo, lenHi, payload] and answers each. */
    private void receive(byte[] bytes) {
        received.write(bytes, 0, bytes.length);
        byte[] all = received.toByteArray();
        int start = indexOf(all, CommandBuilder.header, 0);
        int end = start < 0 ? -1 : indexOf(all, CommandBuilder.footer, start + 4);
        while (start >= 0 && end >= 0) {
            int command = all[start + 4] & 0xFF;
            int payloadStart = start + 7;
            byte[] payload = new byte[Math.max(0, end - payloadStart)];
            System.arraycopy(all, payloadStart, payload, 0, payload.length);
            answer(command, payload);
            all = Arrays.copyOfRange(all, end + 4, all.length);
            start = indexOf(all, CommandBuilder.header, 0);
            end = start < 0 ? -1 : indexOf(all, CommandBuilder.footer, start + 4);
        }
        received.reset();
        received.write(all, 0, all.length);
    }

    private void answer(int command, byte[] payload) {
        commands.add(command);
        if (!answering) return;
        switch (command) {
            case 0x05: // data request: device information, or (typed, sensor ECG) the stream
                if (payload.length >= 6) {
                    if (!streaming) {
                        streaming = true;
                        handler.post(this::stream);
                    }
                } else {
                    notifyFrame(0x85, new byte[]{1, 0, 3, 2, 1, 0, 1});
                }
                break;
            case 0x04: // mode written
                notifyFrame(0x04, new byte[0]);
                break;
            case 0x03: // host key registered: here is the session key
                byte[] key = new byte[16];
                for (int i = 0; i < 16; i++) key[i] = (byte) (payload.length > i ? payload[i] ^ 0x5A : i);
                notifyFrame(0x83, key);
                break;
            case 0x01: // keep alive
                notifyFrame(0x01, new byte[0]);
                break;
            case 0x02: // reset
                streaming = false;
                break;
            default:
                break;
        }
    }

    /** One Composite frame of half a second of ECG every 500 ms while streaming. */
    private void stream() {
        if (!streaming || gatt == null) return;
        sequence++;
        int[] samples = leadOn ? SensorFrames.ecg((long) (sequence - 1) * RATE / 2, RATE / 2, RATE, bpm) : flat(RATE / 2);
        byte[] packet = SensorFrames.packet(0x10, sequence, leadOn ? bpm : 0, battery, RATE, samples);
        notifyFrame(0x90, packet);
        if (sequence % 2 == 0) {
            notifyFrame(0x90, SensorFrames.packet(0x30, sequence, 0, battery, RATE, new int[]{activity}));
            if (leadOn) notifyFrame(0x90, SensorFrames.beats(sequence, beatsOfLastSecond()));
        }
        handler.postDelayed(this::stream, 500);
    }

    /** Sample indices of the R peaks in the last second of the stream. */
    private int[] beatsOfLastSecond() {
        int beat = RATE * 60 / bpm;
        long end = (long) sequence * RATE / 2;
        ArrayList<Integer> peaks = new ArrayList<>();
        for (long n = (end - RATE + beat - 1) / beat * beat; n < end; n += beat) {
            if (n >= 0) peaks.add((int) n);
        }
        int[] out = new int[peaks.size()];
        for (int i = 0; i < out.length; i++) out[i] = peaks.get(i);
        return out;
    }

    private static int[] flat(int n) {
        int[] out = new int[n];
        Arrays.fill(out, 2048);
        return out;
    }

    private void notifyFrame(int command, byte[] payload) {
        if (gatt == null) return;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(CommandBuilder.header, 0, 4);
        out.write(command);
        out.write(payload.length & 0xFF);
        out.write((payload.length >> 8) & 0xFF);
        out.write(payload, 0, payload.length);
        out.write(CommandBuilder.footer, 0, 4);
        notifyCharacteristic.setValue(out.toByteArray());
        appCallback.onCharacteristicChanged(gatt, notifyCharacteristic);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

}
