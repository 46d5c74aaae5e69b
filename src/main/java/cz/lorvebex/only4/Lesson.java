/*
 * Holds one lesson's description, name and number and turns them into a Parcel and back, so a
 * lesson can travel in a Bundle or Intent.
 */
package cz.lorvebex.only4;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * represent lesson parameters
 */
public class Lesson implements Parcelable {

    public String lessonDescription;
    public String lessonName;
    public int lessonNumber;

    /**
     * Reads the fields in the order writeToParcel writes them; changing the order on one side only
     * would mix up the two strings.
     */
    private Lesson(Parcel in) {
        lessonDescription = in.readString();
        lessonName = in.readString();
        lessonNumber = in.readInt();
    }

    public Lesson() {}

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(lessonDescription);
        out.writeString(lessonName);
        out.writeInt(lessonNumber);
    }

    @Override
    public int describeContents() {
        // Zero because nothing here is a file descriptor.
        return 0;
    }

    public static final Parcelable.Creator<Lesson> CREATOR = new Parcelable.Creator<Lesson>() {
        @Override
        public Lesson createFromParcel(Parcel in) {
            return new Lesson(in);
        }

        @Override
        public Lesson[] newArray(int size) {
            return new Lesson[size];
        }
    };
}
