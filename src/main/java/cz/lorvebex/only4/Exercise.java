/*
 * Carries one drill item between screens as a Parcelable: both phrases, both audio file names, its
 * zero-based position and its lesson.
 */
package cz.lorvebex.only4;

import android.os.Parcel;
import android.os.Parcelable;

public class Exercise implements Parcelable{
    public String phraseEn;
    public String phraseCz;
    public String audioEn;
    public String audioCz;
    public int exerciseNumber;
    public Lesson lesson;

    public static final Parcelable.Creator<Exercise> CREATOR
            = new Parcelable.Creator<Exercise>() {
        public Exercise createFromParcel(Parcel in) {
            return new Exercise(in);
        }

        public Exercise[] newArray(int size) {
            return new Exercise[size];
        }
    };

    /**
     * Fields must be read in exactly the order writeToParcel writes them. Reordering either side
     * shifts every later value.
     */
    private Exercise(Parcel in){
        phraseEn = in.readString();
        phraseCz = in.readString();
        audioEn = in.readString();
        audioCz = in.readString();
        exerciseNumber = in.readInt();
        lesson = in.readParcelable(Lesson.class.getClassLoader());
    }

    Exercise(){}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(phraseEn);
        dest.writeString(phraseCz);
        dest.writeString(audioEn);
        dest.writeString(audioCz);
        dest.writeInt(exerciseNumber);
        dest.writeParcelable(lesson, flags);
    }

}
