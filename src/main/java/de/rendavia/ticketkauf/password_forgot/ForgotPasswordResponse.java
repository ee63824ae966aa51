/*
 * Holds the optional message from a forgot-password reply and can be passed between Android
 * components as a Parcelable, writing and reading its single message string.
 */
package de.rendavia.ticketkauf.password_forgot;

import android.os.Parcel;
import android.os.Parcelable;

public class ForgotPasswordResponse implements Parcelable
{

    private String message;

    /**
     * No-argument constructor used when Gson creates the object.
     */
    public ForgotPasswordResponse()
    {
    }

    public String getMessage()
    {
        return message;
    }

    public boolean hasMessage()
    {
        // False for null, empty or whitespace-only text. For example, "  " trims to length 0.
        return message != null && message.trim().length() > 0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    private ForgotPasswordResponse(Parcel source)
    {
        // Reads the fields in the order writeToParcel writes them, and both sides must keep that
        // order the same.
        message = source.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeString(message);
    }

    public static final Parcelable.Creator<ForgotPasswordResponse> CREATOR = new Parcelable.Creator<ForgotPasswordResponse>()
    {
        @Override
        public ForgotPasswordResponse createFromParcel(Parcel parcel)
        {
            return new ForgotPasswordResponse(parcel);
        }

        @Override
        public ForgotPasswordResponse[] newArray(int i)
        {
            return new ForgotPasswordResponse[i];
        }
    };
}
