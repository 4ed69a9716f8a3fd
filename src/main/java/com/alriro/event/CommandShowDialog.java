/*
 * Parses a JSON command describing an in-app dialog into an immutable value and carries it between
 * Android components through a Parcel. fromJson reads optional keys with defaults, converts the
 * background colour, turns the onOk action into openUrl or okContentView, and hands everything to
 * the private constructor, which throws when a dialog type lacks its required fields.
 * writeToParcel and the Parcel constructor must keep the same field order, with the type written
 * as its JSON name and read back through parseType. The image bitmap is the one non-final field;
 * the JSON path leaves it null, and it is parcelled only when present.
 */
package com.alriro.event;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.alriro.app.AlriRoApplication;

import org.json.JSONObject;

public class CommandShowDialog implements Parcelable
{
    /**
     * Integer codes for the four dialog kinds; parseType maps JSON names to these codes and
     * writeToParcel maps them back to names.
     */
    public static final class DialogType
    {
        public static final int NOTICE = 0x01;
        public static final int ALERT = 0x02;
        public static final int SPLASH_IMAGE = 0x03;
        public static final int SURVEY = 0x04;

        /**
         * The class only holds constants; the protected constructor limits instantiation to this
         * package and subclasses.
         */
        protected DialogType()
        {
        }

        private static final int[] ALL = {
            NOTICE,
            ALERT,
            SPLASH_IMAGE,
            SURVEY
        };

        /**
         * Returns a copy so callers cannot change the shared ALL array.
         */
        public static int[] values()
        {
            return ALL.clone();
        }
    }

    public final int type;
    public final String logName;
    public final String title;
    public final String message;
    public final String imageUrl;
    public final int imageWidth;
    public final int imageHeight;
    public final int backgroundColor;
    public final String okTitle;
    public final String cancelTitle;
    public final String openUrl;
    public final String okContentView;

    /**
     * Null unless read from a parcel or assigned later by code holding the object; writeToParcel
     * writes a presence flag before it.
     */
    public Bitmap image = null;

    /**
     * Parameter order differs from field order, with logName last. Each type has its own required
     * fields: alerts need a title and a message, splash images need an image URL and openUrl, and
     * surveys need a title, message and openUrl. Notices need nothing.
     */
    private CommandShowDialog( final int type, final String title, final String message, final String imageUrl, final int imageWidth, final int imageHeight, final int backgroundColor, String okTitle, String cancelTitle, String openUrl, String okContentView, String logName ) throws Exception
    {
        this.type = type;
        this.title = title;
        this.message = message;
        this.backgroundColor = backgroundColor;
        this.imageUrl = imageUrl;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.okTitle = okTitle;
        this.cancelTitle = cancelTitle;
        this.openUrl = openUrl;
        this.okContentView = okContentView;
        this.logName = logName;
        boolean complete = false;

        // An http image URL needs both sizes; fromJson leaves both at -1 unless both size keys are
        // present, so supplying only one size also fails here.
        if ( imageUrl.startsWith( "http" ) && (imageWidth == -1 || imageHeight == -1) )
        {
            throw new Exception( "Incomplete Image" );
        }

        if ( type == DialogType.ALERT )
        {
            complete = (this.type == DialogType.ALERT && this.message.length() > 0 && this.title.length() > 0);
            if ( !complete )
            {
                throw new Exception( "Incomplete Alert" );
            }
        }
        else if ( type == DialogType.NOTICE )
        {
            // Nothing to do for notice
        }
        else if ( type == DialogType.SPLASH_IMAGE )
        {
            // openUrl is non-empty only when onOk was "OpenURL" and an openURL key was given, so a
            // splash image needs that action.
            complete = (this.type == DialogType.SPLASH_IMAGE && this.imageUrl.length() > 0 && this.openUrl.length() > 0);
            if ( !complete )
            {
                throw new Exception( "Incomplete Splash Image" );
            }
        }
        else if ( type == DialogType.SURVEY )
        {
            complete = (this.type == DialogType.SURVEY && this.title.length() > 0 && this.message.length() > 0 && this.openUrl.length() > 0);
            if ( !complete )
            {
                throw new Exception( "Incomplete Survey" );
            }
        }
    }


    /**
     * Absent text keys become empty strings, and absent button titles become "Ok" and "Cancel".
     * Validation happens in the constructor, so one bad combination fails the whole command.
     */
    public static CommandShowDialog fromJson( JSONObject json ) throws Exception
    {
        String okAction;

        if ( !json.has( "type" ) ) throw new Exception( "Missing Type" );
        int type = parseType( json.getString( "type" ) );
        String title = json.has( "title" ) ? json.getString( "title" ) : "";
        String message = json.has( "message" ) ? json.getString( "message" ) : "";
        String mainImage = json.has( "mainImage" ) ? json.getString( "mainImage" ) : "";
        // Both sizes stay -1 unless both keys exist, which the constructor's http check relies on.
        int mainImageWidth = -1, mainImageHeight = -1;
        if ( json.has( "mainImageWidth" ) && json.has( "mainImageHeight" ) )
        {
            mainImageWidth = json.getInt( "mainImageWidth" );
            mainImageHeight = json.getInt( "mainImageHeight" );
        }
        // -1 is 0xFFFFFFFF, which as ARGB is opaque white, used when no colour is given.
        int mainBg = -1;
        if ( json.has( "mainBg" ) )
        {
            int leanplumBg = json.getInt( "mainBg" );
            // Reorders the packed colour by moving the low byte to the top and shifting the other
            // bytes down one, which treats the input as RGBA and yields Android's ARGB. For
            // example, 0x11223344 becomes 0x44112233. The shift is unsigned, so the alpha byte
            // comes from the low byte alone, whatever the top bit.
            mainBg = ( ( leanplumBg & 0xFF ) << 24 ) | ( leanplumBg >>> 8 );
        }
        String logName = json.has( "logName" ) ? json.getString( "logName" ) : "";
        String okTitle = json.has( "okTitle" ) ? json.getString( "okTitle" ) : "Ok";
        String cancelTitle = json.has( "cancelTitle" ) ? json.getString( "cancelTitle" ) : "Cancel";
        String openUrl = "";
        String okContentView = "";
        boolean hasOkayButton = false;
        // Only three actions count as a working ok button: OpenURL or OpenContentView with their
        // matching key, and ShowLogin or ShowRegister. Any other value, or OpenURL without
        // openURL, clears hasOkayButton.
        if ( json.has( "onOk" ) )
        {
            hasOkayButton = true;
            okAction = json.getString( "onOk" );

            if ( okAction.equals( "OpenURL" ) && json.has( "openURL" ) )
            {
                openUrl = json.getString( "openURL" );
            }
            else if ( okAction.equals( "OpenContentView" ) && json.has( "okContentView" ) )
            {
                okContentView = json.getString( "okContentView" );
            }
            else if ( okAction.equals( "ShowLogin" ) || okAction.equals( "ShowRegister" ) )
            {
                // A login or register prompt is refused by throwing when the user is already
                // logged in, so no dialog is built. Otherwise the action name itself is stored in
                // okContentView.
                if ( AlriRoApplication.getInstance().getUserManager().isLoggedIn() )
                {
                    throw new Exception( "command asks for login when already logged in" );
                }
                okContentView = okAction;
            }
            else
            {
                // Unsupported command for ok button
                hasOkayButton = false;
            }
        }
        // Without a working ok action, only the cancel title is blanked; okTitle keeps its value
        // or its "Ok" default.
        if ( !hasOkayButton )
        {
            cancelTitle = "";
        }

        return (new CommandShowDialog( type, title, message, mainImage, mainImageWidth, mainImageHeight, mainBg, okTitle, cancelTitle, openUrl, okContentView, logName ));
    }

    /**
     * Matching is exact and case-sensitive. Any other string throws, and a null read from a parcel
     * throws NullPointerException from the string switch.
     */
    private static int parseType( String typeString ) throws Exception
    {
        switch ( typeString )
        {
            case "Alert":
                return DialogType.ALERT;
            case "NoticeScreen":
                return DialogType.NOTICE;
            case "SplashImage":
                return DialogType.SPLASH_IMAGE;
            case "SurveyScreen":
                return DialogType.SURVEY;
        }
        throw new Exception( "Invalid Type" );
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        // Each code from parseType maps back to its own name; any code outside the three checked
        // here is written as "NoticeScreen".
        String tempType;

        if ( this.type == DialogType.ALERT )
        {
            tempType = "Alert";
        }
        else if ( this.type == DialogType.SPLASH_IMAGE )
        {
            tempType = "SplashImage";
        }
        else if ( this.type == DialogType.SURVEY )
        {
            tempType = "SurveyScreen";
        }
        else
        {
            tempType = "NoticeScreen";
        }
        // The Parcel constructor reads fields in exactly this order, so the two must be changed
        // together.
        dest.writeString( tempType );

        dest.writeString( this.title );
        dest.writeString( this.message );
        dest.writeInt( this.backgroundColor );
        dest.writeString( this.imageUrl );
        dest.writeInt( this.imageWidth );
        dest.writeInt( this.imageHeight );
        dest.writeString( this.okTitle );
        dest.writeString( this.cancelTitle );
        dest.writeString( this.openUrl );
        dest.writeString( this.okContentView );
        dest.writeString( this.logName );
        // The int flag tells the reader whether bitmap data follows, since a null bitmap cannot be
        // written directly.
        dest.writeInt( this.image == null ? 0 : 1 );
        if ( this.image != null ) this.image.writeToParcel( dest, 0 );
    }


    /**
     * createFromParcel swallows construction errors and returns null, for example for an
     * unrecognised type string, so readers must check for null.
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator()
            {
                public CommandShowDialog createFromParcel( Parcel in )
                {
                    CommandShowDialog info = null;
                    try
                    {
                        info = new CommandShowDialog( in );
                    }
                    catch ( Exception ignored )
                    {
                    }
                    return info;
                }

                public CommandShowDialog[] newArray( int size )
                {
                    return new CommandShowDialog[ size ];
                }
            };

    /**
     * Unlike the main constructor, this one runs no per-type validation; it trusts whatever
     * writeToParcel stored.
     */
    private CommandShowDialog( Parcel in ) throws Exception
    {
        this.type = parseType( in.readString() );
        this.title = in.readString();
        this.message = in.readString();
        this.backgroundColor = in.readInt();
        this.imageUrl = in.readString();
        this.imageWidth = in.readInt();
        this.imageHeight = in.readInt();
        this.okTitle = in.readString();
        this.cancelTitle = in.readString();
        this.openUrl = in.readString();
        this.okContentView = in.readString();
        this.logName = in.readString();
        // Reads the bitmap only when the flag written by writeToParcel is non-zero, keeping the
        // read position in step.
        if ( in.readInt() != 0 )
        {
            image = Bitmap.CREATOR.createFromParcel( in );
        }
    }
}
