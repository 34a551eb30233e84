/*
 * Stand-in for a BLE pipette (PM2), on Robolectric's Bluetooth shadows through BlePeripheral. It advertises its name,
 * its manufacturer data (old 11-byte layout with protocol 13398, or new 13-byte layout) and its Nordic UART service
 * UUID; it offers that service (write and notify characteristics, 6e40… or, old, 6f40…) and the device information
 * model and manufacturer strings. It answers the pipette's text protocol and keeps its state, so that a set is seen
 * by the next get: unified commands "##B,<N|F>,C:<command>[=<p1>;<p2>…]\r" answered "##<N|F>,B,A:<command>[<value>]",
 * raw commands (C29, C55, pk, ep, Z3U,A, the custom protocol download Tb/T<k>/Te) with legacy replies, mode steps
 * acknowledged, then started (SC) and ended (EC) notifications. "Z3U,1" hands the link to the Freescale bootloader
 * (erase, program, verify, validate), "Z3U,2" resets the Nordic chip into its DFU bootloader (the link drops).
 */
package standin;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BlePipette extends BlePeripheral {

    static final UUID NUS = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID NUS_OLD = UUID.fromString("6f400001-b5a3-f393-e0a9-e50e24dcca9f");
    static final int VOLUME_MIN = 100;
    static final int VOLUME_MAX = 1000;
    static final int CHECKSUM_ADDRESS = 0x15C8;

    public final boolean old;
    public final String serialNumber;
    /** When false, each mode step waits for press() after its acknowledgement, as for the user's button. */
    public volatile boolean autoRun = true;
    /** The characteristic of the last write. */
    public volatile UUID lastWrite;

    private final String modelCode;
    private final int serial;
    private final BluetoothGattCharacteristic tx;
    private final BluetoothGattCharacteristic model;
    private String name = "P1000M";
    private final Map<String, String> settings = new HashMap<>();
    private long clockOffset;
    /** Pipetting cycles: day of year, then application, then count. */
    private final Map<Integer, Map<String, Integer>> days = new TreeMap<>();
    private String application = "0";
    private int total = 1200;
    private int lifetime = 5400;
    private volatile boolean connectedMode;
    private String step;
    private final Map<Integer, String> protocols = new TreeMap<>();
    private List<String> download;
    private final StringBuilder input = new StringBuilder();
    private volatile boolean boot;
    private boolean erased;
    private byte[] record;
    private final Map<Integer, Byte> flash = new ConcurrentHashMap<>();

    /**
     * @param modelCode the two model characters of the new advertising layout
     * @param serial    the serial number, at most five digits
     */
    public BlePipette(String address, String modelCode, int serial, boolean old) {
        super(address, "PM2-" + serial);
        this.old = old;
        this.modelCode = modelCode;
        this.serial = serial;
        serialNumber = old ? String.format("%07d", serial) : modelCode + String.format("%05d", serial);
        UUID base = old ? NUS_OLD : NUS;
        tx = characteristic(nus(base, 3), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        service(base, characteristic(nus(base, 2), BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE), tx);
        model = characteristic(uuid16(0x2A24), BluetoothGattCharacteristic.PROPERTY_READ);
        model.setValue(name);
        BluetoothGattCharacteristic manufacturer = characteristic(uuid16(0x2A29), BluetoothGattCharacteristic.PROPERTY_READ);
        manufacturer.setValue("Ralmevio");
        service(uuid16(0x180A), model, manufacturer);
        long now = System.currentTimeMillis() / 1000;
        settings.put("Pip.SN", serialNumber);
        settings.put("Pip.Vol", "1000");
        settings.put("Pip.Init", String.valueOf(now - 400 * 86400L));
        settings.put("Svc.LastDate", String.valueOf(now - 10 * 86400L));
        settings.put("Svc.NextDate", String.valueOf(now + 355 * 86400L));
        settings.put("Svc.Type", "0");
        settings.put("Svc.Cyc", "10000");
        settings.put("Svc.Day", "365");
        settings.put("C29", "1");
        settings.put("C55", "0");
    }

    private static UUID nus(UUID base, int characteristic) {
        return new UUID(base.getMostSignificantBits() + ((long) (characteristic - 1) << 32), base.getLeastSignificantBits());
    }

    /** The user presses the button: the acknowledged mode step runs. */
    public void press() {
        later(this::runStep, 0);
    }

    public boolean inConnectedMode() {
        return connectedMode;
    }

    public boolean inBootloader() {
        return boot;
    }

    /** Bytes of the Freescale flash, 0xFF where nothing was programmed. */
    public byte[] flash(int address, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = flash.getOrDefault(address + i, (byte) 0xFF);
        }
        return bytes;
    }

    @Override
    protected byte[] advertisement() {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        structure(ad, 0x01, new byte[] {0x06});
        UUID base = old ? NUS_OLD : NUS;
        byte[] uuid = ByteBuffer.allocate(16).putLong(base.getMostSignificantBits()).putLong(base.getLeastSignificantBits()).array();
        for (int i = 0; i < 8; i++) {
            byte b = uuid[i];
            uuid[i] = uuid[15 - i];
            uuid[15 - i] = b;
        }
        structure(ad, 0x07, uuid);
        structure(ad, 0x09, ("PM2-" + serial).getBytes(StandardCharsets.US_ASCII));
        ByteBuffer data;
        if (old) {
            data = ByteBuffer.allocate(11).put(new byte[] {0x34, 0x12, 0}).put(serialNumber.getBytes(StandardCharsets.US_ASCII));
        } else {
            data = ByteBuffer.allocate(13).put(new byte[] {0x34, 0x12}).put(modelCode.getBytes(StandardCharsets.US_ASCII))
                    .put((byte) (serial >> 16)).put((byte) (serial >> 8)).put((byte) serial)
                    .putInt((int) (System.currentTimeMillis() / 1000)).put((byte) 87).put((byte) 0);
        }
        structure(ad, 0xFF, data.array());
        return ad.toByteArray();
    }

    private static void structure(ByteArrayOutputStream ad, int type, byte[] value) {
        ad.write(value.length + 1);
        ad.write(type);
        ad.write(value, 0, value.length);
    }

    @Override
    protected void onLink(boolean up) {
        input.setLength(0);
        connectedMode = false;
        step = null;
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        lastWrite = characteristic;
        String text = new String(value, StandardCharsets.ISO_8859_1);
        if (text.trim().equals("Z3U,2")) {                        // for the Nordic chip itself, in any mode
            send("OK,Z3U,2");
            disconnect(20);
            return;
        }
        input.append(text);
        int end;
        while ((end = lineEnd()) >= 0) {
            String line = input.substring(0, end);
            input.delete(0, end + 1);
            if (!line.isEmpty()) {
                command(line);
            }
        }
        String rest = input.toString();
        if (rest.matches("Z3U,[01]") || boot && rest.equals("FIN")) {   // sent with no line end
            input.setLength(0);
            command(rest);
        }
    }

    /** Lines end with CR or LF; in the bootloader only with CR (program records are binary). */
    private int lineEnd() {
        int cr = input.indexOf("\r");
        int lf = boot ? -1 : input.indexOf("\n");
        return cr < 0 ? lf : lf < 0 ? cr : Math.min(cr, lf);
    }

    private void send(String message) {
        byte[] bytes = message.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < bytes.length; i += 20) {
            byte[] fragment = new byte[Math.min(20, bytes.length - i)];
            System.arraycopy(bytes, i, fragment, 0, fragment.length);
            notify(tx, fragment);
        }
    }

    private void legacy(String data) {
        send("##N,B,L:" + data + "\r\n");
    }

    private void command(String line) {
        if (boot) {
            bootloader(line);
        } else if (line.startsWith("##B,") && line.length() > 8 && line.startsWith(",C:", 5)) {
            unified(line.charAt(4), line.substring(8));
        } else if (line.equals("Z3U,A")) {
            send("##N,B,A:BOOT[APP]\r\n");
        } else if (line.matches("Z3U,[01]")) {
            boot = true;
            send("OK,Z3U");
        } else if (line.startsWith("C29") || line.startsWith("C55")) {
            String key = line.substring(0, 3);
            if (line.startsWith("=", 3)) {
                settings.put(key, line.substring(4));
            }
            legacy(settings.get(key));
        } else if (line.equals("pk")) {
            legacy(String.join(";", protocols.values()));
        } else if (line.startsWith("ep")) {
            String[] p = line.substring(2).split(",");
            String protocol = p.length == 3 ? protocols.get(Integer.valueOf(p[0])) : null;
            boolean match = protocol != null && protocol.split(",")[1].equals(p[2]);
            legacy(match && protocols.remove(Integer.valueOf(p[0])) != null ? "OK" : "ERR");
        } else if (line.startsWith("T")) {
            send(download(line) ? "Ok\r\n" : "Err\r\n");
        } else {
            send("##N,B,T:Msg error\r\n");
        }
    }

    /** Custom protocol download: Tb=<position>,<name>,<time>, then T<k>=<task> in order, then Te. */
    private boolean download(String line) {
        if (line.startsWith("Tb=")) {
            download = new ArrayList<>();
            download.add(line.substring(3));
            return line.split(",").length == 3;
        }
        if (download == null) {
            return false;
        }
        if (line.equals("Te")) {
            String[] head = download.get(0).split(",");
            protocols.put(Integer.valueOf(head[0]), download.get(0) + "," + (download.size() - 1));
            download = null;
            return true;
        }
        return line.startsWith("T" + (download.size() - 1) + "=") && download.add(line.substring(line.indexOf('=') + 1));
    }

    private void unified(char device, String body) {
        int eq = body.indexOf('=');
        String command = eq < 0 ? body : body.substring(0, eq);
        String[] p = eq < 0 ? new String[0] : body.substring(eq + 1).split(";", -1);
        String value;
        try {
            value = answer(device, command, p);
        } catch (RuntimeException e) {
            value = null;
        }
        send("##" + device + ",B,A:" + command + "[" + (value == null ? "FAILED" : value) + "]\r\n");
        if (command.startsWith("Mde.") && "OK".equals(value) && !command.equals("Mde.cancel")) {
            step = command;
            if (autoRun) {
                runStep();
            }
        }
    }

    private void runStep() {
        if (step == null) {
            return;
        }
        String s = step;
        step = null;
        send("##N,B,T:SC " + s + "\r\n");
        if (s.equals("Mde.cstmAsp") || s.equals("Mde.aspREP")) {
            days.computeIfAbsent(today(), d -> new HashMap<>()).merge(application, 1, Integer::sum);
            total++;
            lifetime++;
        }
        send("##N,B,T:EC " + s + "\r\n");
    }

    private long now() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    private int today() {
        return Instant.ofEpochSecond(now()).atZone(ZoneId.systemDefault()).getDayOfYear();
    }

    private int month(int dayOfYear) {
        LocalDate first = LocalDate.ofEpochDay(now() / 86400).withDayOfYear(1);
        return first.plusDays(dayOfYear - 1).getMonthValue();
    }

    /** Cycles from day d1 to d2, of one application or (null) of all. */
    private int cycles(int d1, int d2, String app) {
        int sum = 0;
        for (Map.Entry<Integer, Map<String, Integer>> day : days.entrySet()) {
            if (day.getKey() >= d1 && day.getKey() <= d2) {
                for (Map.Entry<String, Integer> a : day.getValue().entrySet()) {
                    sum += app == null || app.equals(a.getKey()) ? a.getValue() : 0;
                }
            }
        }
        return sum;
    }

    private int monthCycles(int m) {
        int sum = 0;
        for (int d : days.keySet()) {
            sum += month(d) == m ? cycles(d, d, null) : 0;
        }
        return sum;
    }

    /** The value of a unified command, or null when it fails. */
    private String answer(char device, String command, String[] p) {
        switch (command) {
            case "Pip.getId":
                return name + (device == 'F' ? "-V1.05.00" : "-V3.09.02");
            case "Pip.setName":
                name = p[0];
                model.setValue(name);
                return "OK";
            case "Pip.getRng":
                return VOLUME_MIN + ";" + VOLUME_MAX;
            case "Pip.setVol":
                int volume = Integer.parseInt(p[0]);
                if (volume < VOLUME_MIN || volume > VOLUME_MAX) {
                    return null;
                }
                settings.put("Pip.Vol", p[0]);
                return "OK";
            case "Pip.mData":
                return "DONE";
            case "Adj.getIndic":
                return "0";
            case "Clk.getUnixTime":
                return String.valueOf(now());
            case "Clk.setUnixTime":
                clockOffset = Long.parseLong(p[0]) - System.currentTimeMillis() / 1000;
                return "OK";
            case "Svc.getTime":
                return String.valueOf((now() - Long.parseLong(settings.get("Svc.LastDate"))) / 86400);
            case "Cnt.setAppId":
                application = p[0];
                return "OK";
            case "Cnt.getDay":
                return String.valueOf(cycles(Integer.parseInt(p[0]), Integer.parseInt(p[0]), null));
            case "Cnt.setDay":
                days.computeIfAbsent(Integer.valueOf(p[0]), d -> new HashMap<>()).put(p[2], Integer.valueOf(p[1]));
                return "OK";
            case "Cnt.resetDay":
                days.remove(Integer.valueOf(p[0]));
                return "OK";
            case "Cnt.getMon":
                return String.valueOf(monthCycles(Integer.parseInt(p[0])));
            case "Cnt.resetMon":
                days.keySet().removeIf(d -> month(d) == Integer.parseInt(p[0]));
                return "OK";
            case "Cnt.getAll":
                StringBuilder months = new StringBuilder();
                for (int m = 1; m <= 12; m++) {
                    months.append(m == 1 ? "" : ";").append(monthCycles(m));
                }
                return months.toString();
            case "Cnt.resetAll":
                days.clear();
                return "OK";
            case "Cnt.getPeriod":
                return String.valueOf(cycles(Integer.parseInt(p[0]), Integer.parseInt(p[1]), null));
            case "Cnt.getTot":
                return String.valueOf(total);
            case "Cnt.resetTot":
                total = 0;
                return "OK";
            case "Cnt.getPip":
                return String.valueOf(lifetime);
            case "Cnt.getApp":
                return p[0] + ":" + cycles(1, 366, p[0]);
            case "Cnt.getAppPeriod":
                return p[0] + ":" + cycles(Integer.parseInt(p[1]), Integer.parseInt(p[2]), p[0]);
            case "Cnt.period":
                StringBuilder perDay = new StringBuilder();
                for (int d = Integer.parseInt(p[0]); d <= Integer.parseInt(p[1]); d++) {
                    perDay.append(perDay.length() == 0 ? "" : ";").append(cycles(d, d, null));
                }
                return p[0] + "-" + p[1] + ":" + perDay;
            case "Mde.conn":
                connectedMode = p[0].equalsIgnoreCase("on");
                return p[0];
            case "Mde.cancel":
                step = null;
                return "OK";
            case "Mde.cstmAsp":
            case "Mde.cstmDis":
            case "Mde.cstmMix":
            case "Mde.cstmPurge":
            case "Mde.aspREP":
            case "Mde.disREP":
            case "Mde.doDiscard":
                return connectedMode ? "OK" : "REFUSED";
            default:
                int get = command.indexOf(".get");
                int set = command.indexOf(".set");
                String key = get > 0 ? command.substring(0, get + 1) + command.substring(get + 4)
                        : set > 0 ? command.substring(0, set + 1) + command.substring(set + 4) : "";
                if (!settings.containsKey(key) || set > 0 && p.length != 1) {
                    return null;
                }
                if (set > 0) {
                    settings.put(key, p[0]);
                    return "OK";
                }
                return settings.get(key);
        }
    }

    /** The Freescale bootloader: Z3U (stay), Z3E (erase), Z3P record + FIN (program), Z3V (verify), Z3Q (run). */
    private void bootloader(String line) {
        if (line.matches("Z3U,[01]")) {
            send("OK,Z3U");
        } else if (line.equals("Z3E,1")) {
            flash.clear();
            erased = true;
            send("OK,Z3E");
        } else if (line.startsWith("Z3P,1") && line.contains("Z3P,1,") && erased) {
            record = unescape(line.substring(line.indexOf("Z3P,1,") + 6).getBytes(StandardCharsets.ISO_8859_1));
        } else if (line.equals("FIN") && record != null) {
            send(program(record) ? "OK,Z3P" : "ERR");
            record = null;
        } else if (line.equals("Z3V,1")) {
            send(checksumOk() ? "OK,Z3V" : "ERR");
        } else if (line.equals("Z3Q,1") && erased) {
            boot = false;
            erased = false;
            send("OK,Z3Q");
        } else {
            send("ERR");
        }
    }

    private static byte[] unescape(byte[] bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0x1B && i + 1 < bytes.length) {
                out.write(bytes[++i] == 0x07 ? 0x1B : 0x0D);
            } else {
                out.write(bytes[i]);
            }
        }
        return out.toByteArray();
    }

    /** A record [length][address, 4 bytes][data][checksum]: all its bytes sum to 0xFF. */
    private boolean program(byte[] rec) {
        int sum = 0;
        for (byte b : rec) {
            sum += b & 0xFF;
        }
        if (rec.length < 6 || rec.length != (rec[0] & 0xFF) + 6 || (sum & 0xFF) != 0xFF) {
            return false;
        }
        int address = ByteBuffer.wrap(rec, 1, 4).getInt();
        for (int i = 0; i < (rec[0] & 0xFF); i++) {
            flash.put(address + i, rec[5 + i]);
        }
        return true;
    }

    /** The checksum at 0x15C8 is the sum of the bytes of the ranges listed after it (start, end; start 0 ends). */
    private boolean checksumOk() {
        int sum = 0;
        for (int range = 0; range < 6; range++) {
            int start = ByteBuffer.wrap(flash(CHECKSUM_ADDRESS + 4 + range * 8, 4)).getInt();
            int end = ByteBuffer.wrap(flash(CHECKSUM_ADDRESS + 8 + range * 8, 4)).getInt();
            if (start == 0) {
                break;
            }
            if (start < 0 || end < start || end - start > 0x20000) {
                return false;
            }
            for (int a = start; a <= end; a++) {
                sum += flash.getOrDefault(a, (byte) 0xFF) & 0xFF;
            }
        }
        return !flash.isEmpty() && sum == ByteBuffer.wrap(flash(CHECKSUM_ADDRESS, 4)).getInt();
    }
}
