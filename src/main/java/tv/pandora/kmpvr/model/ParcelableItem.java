/*
 * Serves as the base for parcelable models, with one CREATOR that rebuilds any subclass.
 * writeToParcel begins each record with the runtime class name and then the label. The creator
 * reads that name, loads the class and requires it to extend ParcelableItem. It then builds the
 * object through a no-argument constructor, made accessible even if private, and lets the
 * instance's readFromParcel read the rest, starting with the label. MediaItem extends both methods
 * by calling super first, which keeps this header in front of its own fields.
 */
package tv.pandora.kmpvr.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Constructor;

abstract public class ParcelableItem implements Parcelable {
    public static final Creator<ParcelableItem> CREATOR = new Creator() {
        public ParcelableItem createItem(Parcel in) {
            try {
                String clzName = in.readString();
                // asSubclass throws ClassCastException for a class outside this hierarchy, and
                // Class.forName throws ClassNotFoundException for an unknown name.
                Class<? extends ParcelableItem> clz = Class.forName(clzName).asSubclass(ParcelableItem.class);
                Constructor<?>[] cs = clz.getDeclaredConstructors();
                Constructor<?> c = null;
                for (Constructor<?> constructor : cs) {
                    // The first declared constructor without parameters is used; parameters are
                    // never filled in.
                    if (constructor.getGenericParameterTypes().length == 0) {
                        c = constructor;
                        break;
                    }
                }
                if (c != null) {
                    c.setAccessible(true);
                    ParcelableItem item = (ParcelableItem) c.newInstance();
                    item.readFromParcel(in);
                    return item;
                }
                throw new RuntimeException("Cannot find default constructor. " + clzName);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public ParcelableItem[] createArray(int size) {
            return new ParcelableItem[size];
        }

        @Override
        public Object createFromParcel(Parcel in) {
            return createItem(in);
        }

        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }
    };
    private String label;

    public ParcelableItem() {
    }

    public void readFromParcel(Parcel in) {
        // The class name written ahead of the label has already been read by CREATOR, so reading
        // starts at the label.
        this.label = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getClass().getName());
        dest.writeString(this.label);
    }
}
