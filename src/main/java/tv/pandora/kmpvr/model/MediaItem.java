/*
 * A media entry holding a path, title, thumbnail, type, timing, selection, color and VR display
 * flags. It is converted two ways: to and from a map of named values through toMap and fromMap,
 * and to and from a Parcel through writeToParcel and readFromParcel on top of ParcelableItem's
 * class-name and label header. The key goes into the parcel but not into the map; for map-built
 * items it comes in through the constructor. nativeAd, controller, hidden and header are in
 * neither format, so they exist only in memory and are lost when the item is copied.
 */
package tv.pandora.kmpvr.model;

import android.os.Parcel;

import java.util.HashMap;

import tv.pandora.kmpvr.download.DownloadController;

public class MediaItem extends ParcelableItem {
    private String key;
    private int mediaId;
    private String connectionId;
    private String data;
    private String name;
    private String thumbnail;
    private String detail;
    private int type;
    private long date;
    private long duration;
    private long seek;
    private boolean isHttp;
    private boolean isVr, modeVr, mode360;
    /**
     * rotation starts at -1 and count at 0, and both values carry through both formats unchanged.
     */
    private long rotation = -1, count;
    private boolean check;
    private String color;
    private AdData nativeAd;
    private DownloadController controller;
    private boolean hidden, header;

    public MediaItem() {
    }

    public MediaItem(String key) {
        this.key = key;
    }

    /**
     * Two map keys differ from their field names: "id" holds mediaId and "conId" holds
     * connectionId. Numbers and flags are stored boxed, and fromMap reads them back through their
     * string form.
     */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        try {
            map.put("id", mediaId);
            map.put("conId", connectionId);
            map.put("data", data);
            map.put("name", name);
            map.put("thumbnail", thumbnail);
            map.put("detail", detail);
            map.put("type", type);
            map.put("date", date);
            map.put("duration", duration);
            map.put("seek", seek);
            map.put("check", check);
            map.put("color", color);
            map.put("isVr", isVr);
            map.put("isHttp", isHttp);
            map.put("modeVr", modeVr);
            map.put("mode360", mode360);
            map.put("rotation", rotation);
            map.put("count", count);
        } catch (Exception e) {
        }
        return map;
    }

    public void setId(int mediaId) {
        this.mediaId = mediaId;
    }

    public void setDate(long date) {
        this.date = date;
    }

    @Override
    public void readFromParcel(Parcel in) {
        // CREATOR has already consumed the class name, and super reads the label. The fields that
        // follow must be read in exactly the order writeToParcel writes them.
        super.readFromParcel(in);
        this.key = in.readString();
        this.mediaId = in.readInt();
        this.connectionId = in.readString();
        this.data = in.readString();
        this.name = in.readString();
        this.thumbnail = in.readString();
        this.detail = in.readString();
        this.type = in.readInt();
        this.date = in.readLong();
        this.duration = in.readLong();
        this.seek = in.readLong();
        // Booleans travel as ints, and only the value 1 reads as true.
        this.check = in.readInt() == 1;
        this.color = in.readString();
        this.isVr = in.readInt() == 1;
        this.isHttp = in.readInt() == 1;
        this.modeVr = in.readInt() == 1;
        this.mode360 = in.readInt() == 1;
        this.rotation = in.readLong();
        this.count = in.readLong();
    }

    public void setPath(String data) {
        this.data = data;
    }

    /**
     * Only non-null entries overwrite fields, so missing keys keep the item's current values.
     * Numbers are parsed from their string form, so a Long 7 or the String "7" both give 7. A
     * non-numeric or out-of-range number, such as 3000000000 for "id", throws
     * NumberFormatException out of this method, leaving earlier fields already assigned.
     */
    public void fromMap(HashMap<String, Object> map) {
        if (map.get("id") != null) {
            mediaId = Integer.parseInt(map.get("id") + "");
        }
        if (map.get("conId") != null) {
            connectionId = map.get("conId") + "";
        }
        if (map.get("data") != null) {
            data = map.get("data") + "";
        }
        if (map.get("name") != null) {
            name = map.get("name") + "";
        }
        if (map.get("thumbnail") != null) {
            thumbnail = map.get("thumbnail") + "";
        }
        if (map.get("detail") != null) {
            detail = map.get("detail") + "";
        }
        if (map.get("type") != null) {
            type = Integer.parseInt(map.get("type") + "");
        }
        if (map.get("date") != null) {
            date = Long.parseLong(map.get("date") + "");
        }
        if (map.get("duration") != null) {
            duration = Long.parseLong(map.get("duration") + "");
        }
        if (map.get("seek") != null) {
            seek = Long.parseLong(map.get("seek") + "");
        }
        // Flags are parsed inside their own try, so a bad value is ignored and the flag keeps its
        // previous value. A flag reads 1 or 0, or true or false as toMap writes it.
        try {
            if (map.get("check") != null) {
                check = isSet(map.get("check"));
            }
        } catch (Exception e) {
        }
        if (map.get("color") != null) {
            color = map.get("color") + "";
        }
        try {
            if (map.get("isVr") != null) {
                isVr = isSet(map.get("isVr"));
            }
        } catch (Exception e) {
        }
        try {
            if (map.get("isHttp") != null) {
                isHttp = isSet(map.get("isHttp"));
            }
        } catch (Exception e) {
        }
        try {
            if (map.get("modeVr") != null) {
                modeVr = isSet(map.get("modeVr"));
            }
        } catch (Exception e) {
        }
        try {
            if (map.get("mode360") != null) {
                mode360 = isSet(map.get("mode360"));
            }
        } catch (Exception e) {
        }
        // rotation and count are parsed outside any try, so a bad value here throws to the caller
        // after every other field has been set.
        if (map.get("rotation") != null) {
            rotation = Long.parseLong(map.get("rotation") + "");
        }
        if (map.get("count") != null) {
            count = Long.parseLong(map.get("count") + "");
        }
    }

    /**
     * Because && binds tighter than ||, the text "true" gives true and "false" gives false. Any
     * other text is parsed as an int and is true only when it is 1, so "2" gives false and "yes"
     * throws NumberFormatException, which the callers' try blocks swallow.
     */
    private static boolean isSet(Object flag) {
        String text = flag + "";
        return text.equals("true") || !text.equals("false") && Integer.parseInt(text) == 1;
    }

    public void setNativeAd(AdData nativeAd) {
        this.nativeAd = nativeAd;
    }

    public void setController(DownloadController controller) {
        this.controller = controller;
    }

    public void setSelected(boolean check) {
        this.check = check;
    }

    public String getKey() {
        return key;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setHttp(boolean http) {
        this.isHttp = http;
    }

    public int getId() {
        return mediaId;
    }

    public void setPosition(long seek) {
        this.seek = seek;
    }

    public void setTitle(String name) {
        this.name = name;
    }

    public void setModeVr(boolean modeVr) {
        this.modeVr = modeVr;
    }

    public String getPath() {
        return data;
    }

    public void setRotation(long rotation) {
        this.rotation = rotation;
    }

    public void setMode360(boolean mode360) {
        this.mode360 = mode360;
    }

    public int getType() {
        return type;
    }

    public long getDate() {
        return date;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public long getDuration() {
        return duration;
    }

    public long getPosition() {
        return seek;
    }

    public boolean isSelected() {
        return check;
    }

    public String getTitle() {
        return name;
    }

    public boolean isHttp() {
        return isHttp;
    }

    public boolean isModeVr() {
        return modeVr;
    }

    public boolean isMode360() {
        return mode360;
    }

    public long getRotation() {
        return rotation;
    }

    public long getCount() {
        return count;
    }

    public DownloadController getController() {
        return controller;
    }

    public AdData getNativeAd() {
        return nativeAd;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isHeader() {
        return header;
    }

    /**
     * super writes the class name and label first, which CREATOR and readFromParcel expect. Each
     * field below must keep the same position and type as in readFromParcel.
     */
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.key);
        dest.writeInt(this.mediaId);
        dest.writeString(this.connectionId);
        dest.writeString(this.data);
        dest.writeString(this.name);
        dest.writeString(this.thumbnail);
        dest.writeString(this.detail);
        dest.writeInt(this.type);
        dest.writeLong(this.date);
        dest.writeLong(this.duration);
        dest.writeLong(this.seek);
        // Flags are written as 1 or 0 to match the == 1 checks in readFromParcel.
        dest.writeInt(this.check ? 1 : 0);
        dest.writeString(this.color);
        dest.writeInt(this.isVr ? 1 : 0);
        dest.writeInt(this.isHttp ? 1 : 0);
        dest.writeInt(this.modeVr ? 1 : 0);
        dest.writeInt(this.mode360 ? 1 : 0);
        dest.writeLong(this.rotation);
        dest.writeLong(this.count);
    }
}
