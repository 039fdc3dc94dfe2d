/*
 * Holds an immutable radio station record that can be built from a JSON object, a plain map, media
 * session metadata or a Parcel. It can be written back out to a map, a Parcel or a
 * MediaDescriptionCompat. Each source uses its own key names, and the constructors translate them
 * into the same fields; for example, the JSON cityName and frequency are combined into one
 * formatted subtitle. The static from* factories return null for any result whose id is not
 * positive. Stations order by id.
 */
package app.playback;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.JsonReader;

import app.util.JsonParser;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Station implements Parcelable, Comparable<Station>
{
    public final int id;
    /**
     * Bit flags, zero when absent; formatSubtitle reads one of them.
     */
    public final int status;
    public final int logoVersion;
    public final String title;
    public final String subtitle;
    /**
     * Null rather than empty when there are no genres; every constructor except the Parcel one
     * enforces this.
     */
    public final String[] genres;
    public final String description;
    public final int streamType;

    /**
     * A missing key gives 0; a present value must be an Integer.
     */
    public static int getInt(Map<String, Object> map, String key)
    {
        Integer value = (Integer) map.get(key);
        return value != null ? value : 0;
    }

    /**
     * Joins city and frequency with a band suffix. For example, "Town" and "101.5" with status 0
     * give "Town, 101.5 MHz, FM"; "801" alone with status 0x20 gives "801 kHz, AM"; both empty
     * give null.
     */
    public static String formatSubtitle(String cityName, String frequency, int status)
    {
        if (TextUtils.isEmpty(cityName) && TextUtils.isEmpty(frequency))
            return null;

        StringBuilder result = new StringBuilder();
        if (!TextUtils.isEmpty(cityName))
            result.append(cityName);
        // The separator appears only when both parts are present.
        if (!TextUtils.isEmpty(cityName) && !TextUtils.isEmpty(frequency))
            result.append(", ");
        if (!TextUtils.isEmpty(frequency))
        {
            result.append(frequency);
            // status bit 0x20 marks an AM station
            if ((status & 0x20) != 0)
                result.append(" kHz, AM");
            else
                result.append(" MHz, FM");
        }

        return result.toString();
    }

    public static Station fromMediaMetadata(MediaMetadataCompat metadata)
    {
        Station station = new Station(metadata);
        return !station.isValid() ? null : station;
    }

    public static Station fromJson(JsonReader src)
    {
        // Both a malformed object and an id of 0 give null; the IOException is swallowed.
        try {
            Station station = new Station(src);
            if (station.isValid())
                return station;
        }
        catch (IOException ignored) { }
        return null;
    }

    public static Station fromMap(Map<String, Object> src)
    {
        Station station = new Station(src);
        return !station.isValid() ? null : station;
    }

    public final boolean isValid()
    {
        return id > 0;
    }

    @Override
    public int compareTo(Station o) {
        // Ascending by id, so stations with equal ids compare as equal.
        return Integer.compare(id, o.id);
    }

    public boolean isPlayable()
    {
        // A playable station also needs a non-empty title.
        return isValid() && !TextUtils.isEmpty(title);
    }

    /**
     * id is always written, while fields that are zero, negative or empty are left out.
     * Station(Map) reads missing keys back as 0 or null, so a positive or zero field survives a
     * round trip, and genres go out as the List that constructor expects.
     */
    public HashMap<String, Object> toMap()
    {
        HashMap<String, Object> result = new HashMap<>(7);
        result.put("id", id);
        if (status > 0) result.put("status", status);
        if (logoVersion > 0) result.put("logoVersion", logoVersion);
        if (!TextUtils.isEmpty(title)) result.put("title", title);
        if (!TextUtils.isEmpty(subtitle)) result.put("subtitle", subtitle);
        if (genres != null) result.put("genres", Arrays.asList(genres));
        if (!TextUtils.isEmpty(description)) result.put("description", description);
        if (streamType > 0) result.put("streamType", streamType);
        return result;
    }

    public Station(Map<String, Object> src)
    {
        id = getInt(src, "id");
        status = getInt(src, "status");
        logoVersion = getInt(src, "logoVersion");
        title = (String) src.get("title");
        subtitle = (String) src.get("subtitle");
        // An unchecked raw cast; the elements must be Strings or toArray fails.
        List<String> genresTmp = (List) src.get("genres");
        genres = genresTmp != null && !genresTmp.isEmpty() ? genresTmp.toArray(new String[0]) : null;
        description = (String) src.get("description");
        streamType = getInt(src, "streamType");
    }

    /**
     * Expects the reader to sit at the start of an object and leaves it just past the end. The
     * JSON key "version" fills logoVersion and "st" fills streamType, and unknown keys are
     * skipped.
     */
    public Station(JsonReader src) throws IOException
    {
        String title = null, cityName = null, frequency = null, description = null;
        String[] genres = null;
        int id = 0, status = 0, logoVersion = 0, streamType = 0;

        src.beginObject();
        while (src.hasNext())
        {
            switch (src.nextName())
            {
                case "id":
                    id = src.nextInt();
                    break;
                case "status":
                    status = src.nextInt();
                    break;
                case "version":
                    logoVersion = src.nextInt();
                    break;
                case "title":
                    title = src.nextString();
                    break;
                case "cityName":
                    cityName = src.nextString();
                    break;
                case "frequency":
                    frequency = src.nextString();
                    break;
                case "description":
                    description = src.nextString();
                    break;
                case "genres":
                    genres = JsonParser.readStringArray(src);
                    break;
                case "st":
                    streamType = src.nextInt();
                    break;
                default:
                    src.skipValue();
                    break;
            }
        }
        src.endObject();

        this.id = id;
        this.status = status;
        this.logoVersion = logoVersion;
        this.title = title;
        // The subtitle is derived here rather than read, for example cityName "Town" plus
        // frequency "99.0" gives "Town, 99.0 MHz, FM".
        this.subtitle = formatSubtitle(cityName, frequency, this.status);
        // An empty genres array is stored as null, matching the other constructors.
        this.genres = genres != null && genres.length > 0 ? genres : null;
        this.description = description;
        this.streamType = streamType;
    }

    public Station(MediaMetadataCompat src)
    {
        // The media id is the decimal string that toMediaDescription writes; a missing or empty
        // one gives id 0, so fromMediaMetadata returns null.
        String idTmp = src.getString(android.media.MediaMetadata.METADATA_KEY_MEDIA_ID);
        id = TextUtils.isEmpty(idTmp) ? 0 : Integer.parseInt(idTmp);
        // The long keys are app-specific; getLong gives 0 when a key is absent.
        status = (int) src.getLong("com.renvezo.radiobox.player.MediaSession.KEY_STATUS");
        logoVersion = (int) src.getLong("com.renvezo.radiobox.player.MediaSession.KEY_LOGO_VERSION");
        // Station fields are carried in reused standard keys: title in ARTIST, subtitle in ALBUM,
        // description in ALBUM_ARTIST.
        title = src.getString(android.media.MediaMetadata.METADATA_KEY_ARTIST);
        subtitle = src.getString(android.media.MediaMetadata.METADATA_KEY_ALBUM);
        String genresTmp = src.getString(android.media.MediaMetadata.METADATA_KEY_GENRE);
        // Genres travel as one string split on ", ", so a genre that contains that separator comes
        // back as two.
        genres = TextUtils.isEmpty(genresTmp) ? null : genresTmp.split(", ");
        description = src.getString(android.media.MediaMetadata.METADATA_KEY_ALBUM_ARTIST);
        streamType = (int) src.getLong("com.renvezo.radiobox.player.MediaSession.KEY_STREAM_TYPE");
    }

    /**
     * Reads must follow the exact order of writeToParcel. The leading int says whether a status
     * value follows, and writeToParcel always writes 1.
     */
    public Station(Parcel src)
    {
        int hasStatus = src.readInt();
        id = src.readInt();
        status = hasStatus > 0 ? src.readInt() : 0;
        logoVersion = src.readInt();
        title = src.readString();
        subtitle = src.readString();
        genres = src.createStringArray();
        description = src.readString();
        streamType = src.readInt();
    }

    public MediaDescriptionCompat toMediaDescription(MediaHelper logoHelper, int[] playlist)
    {
        // When logoHelper returns no URL, the description gets no icon.
        String logoUrl = logoHelper.buildLogoUrl(this);

        return new MediaDescriptionCompat.Builder()
                .setMediaId(String.valueOf(id))
                .setTitle(title)
                .setSubtitle(subtitle)
                .setDescription(description)
                .setIconUri(logoUrl != null ? Uri.parse(logoUrl) : null)
                .setExtras(SessionCallback.createPlaylistBundle(playlist))
                .build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This flag tells the Parcel constructor that a status int follows.
        dest.writeInt(1);
        dest.writeInt(id);
        dest.writeInt(status);
        dest.writeInt(logoVersion);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeStringArray(genres);
        dest.writeString(description);
        dest.writeInt(streamType);
    }

    public static final Creator<Station> CREATOR = new Creator<Station>() {
        @Override
        public Station createFromParcel(Parcel in) {
            return new Station(in);
        }

        @Override
        public Station[] newArray(int size) {
            return new Station[size];
        }
    };
}
