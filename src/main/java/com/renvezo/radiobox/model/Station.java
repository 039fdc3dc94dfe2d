/*
 * Holds one station row and moves it between three forms: prefixed Bundle entries, Parcel records,
 * and ContentValues sent to the "station" content provider. The Bundle pair and the Parcel pair
 * each write and read fields in matching form, so a new field must be added to both halves of both
 * pairs. The Bundle form omits searchText, which the Parcel form carries. Flag helpers test bits
 * of status, and streamType is compared exactly. saveStarred first tries an insert and, if that
 * fails, updates only the starred column of the existing row.
 */
package com.renvezo.radiobox.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.renvezo.radiobox.ContentHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@SuppressWarnings("SameParameterValue")
public class Station
        extends c.b.a.a_2
        implements Parcelable {
    /**
     * Bit flags within status. isBlocked and isHidden test them, and the station list's SQL
     * selection also tests STATUS_HIDDEN.
     */
    public static final int             STATUS_BLOCKED = 0x4000;
    public static final int             STATUS_HIDDEN = 0x40;
    public static final List<String>    detailColumns = Arrays.asList("description", "starred", "played");
    public static final List<String>    countryScopeColumns = Arrays.asList("countryId", "starred", "played");
    public static final List<String>    descriptionColumn = Collections.singletonList("description");
    public static final List<String>    rankColumns = Arrays.asList("rank", "listeners");
    public int                          _id;
    public String                       alias;
    public String                       name;
    public int                          rank;
    public int                          listeners;
    public int                          countryId;
    public String                       country;
    public int                          status;
    public String                       genres;
    public String                       description;
    public String                       searchText;
    public boolean                      starred;
    public String                       genreIds;
    public String                       catIds;
    public int                          parentId;
    public int                          regionId;
    public int                          cityId;
    public int                          played;
    public int                          streamType;
    public int                          groupId;
    public String                       frequency;
    public int                          version;
    /**
     * Kept private behind its getter and setter, but carried in both the Bundle and the Parcel
     * forms.
     */
    private String subtitle;

    /**
     * createFromParcel can return null, because readFromParcel yields null for a record whose id
     * is 0 or less.
     */
    public static final Creator<Station> CREATOR = new Parcelable.Creator<Station>() {
        @Override
        public Station createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public Station[] newArray(int size) {
            return new Station[size];
        }
    };

    /**
     * Every key is the prefix plus the field name, so the prefix "sel_" reads "sel__id". A missing
     * or non-positive id returns null, and searchText is never read, so it stays null.
     */
    public static Station fromBundle(Bundle args, String key) {
        int id = args.getInt(key + "_id", 0);
        if (id <= 0)
            return null;
        Station station = new Station();
        station._id = id;
        station.alias = args.getString(key + "alias", null);
        station.name = args.getString(key + "name", null);
        station.rank = args.getInt(key + "rank", 0);
        station.listeners = args.getInt(key + "listeners", 0);
        station.countryId = args.getInt(key + "countryId", 0);
        station.country = args.getString(key + "country", null);
        station.status = args.getInt(key + "status", 0);
        station.genres = args.getString(key + "genres", null);
        station.description = args.getString(key + "description", null);
        station.starred = args.getBoolean(key + "starred", false);
        station.genreIds = args.getString(key + "genreIds", null);
        station.catIds = args.getString(key + "catIds", null);
        station.parentId = args.getInt(key + "parentId", 0);
        station.regionId = args.getInt(key + "regionId", 0);
        station.cityId = args.getInt(key + "cityId", 0);
        station.played = args.getInt(key + "played", 0);
        station.streamType = args.getInt(key + "streamType", 0);
        station.frequency = args.getString(key + "frequency", null);
        station.version = args.getInt(key + "version", 0);
        station.groupId = args.getInt(key + "groupId", 0);
        station.subtitle = args.getString(key + "subtitle", null);
        // these values are read but not kept
        args.getString(key + "streamUrl", null);
        args.getString(key + "trackInfoUrl", null);
        args.getString(key + "quality", null);
        args.getInt(key + "podcastId", 0);
        args.getString(key + "logoUrl", null);
        args.getString(key + "pingUrl", null);
        return station;
    }

    /**
     * Field order must match writeToParcel exactly. An id of 0 or less returns null after reading
     * the whole record, so the next record in the parcel starts where it should.
     */
    public static Station readFromParcel(Parcel in) {
        int id = in.readInt();
        Station station = new Station();
        station._id = id;
        station.alias = in.readString();
        station.name = in.readString();
        station.rank = in.readInt();
        station.listeners = in.readInt();
        station.countryId = in.readInt();
        station.country = in.readString();
        station.status = in.readInt();
        station.genres = in.readString();
        station.description = in.readString();
        station.searchText = in.readString();
        // The byte comes from writeToParcel as 1 or 0; any non-zero value reads as starred.
        station.starred = in.readByte() != 0;
        station.genreIds = in.readString();
        station.catIds = in.readString();
        station.parentId = in.readInt();
        station.regionId = in.readInt();
        station.cityId = in.readInt();
        station.played = in.readInt();
        station.streamType = in.readInt();
        station.frequency = in.readString();
        station.version = in.readInt();
        station.groupId = in.readInt();
        station.subtitle = in.readString();
        return id > 0 ? station : null;
    }

    /**
     * Bit 0x20 of streamType picks AM in kHz, otherwise FM in MHz. Example: "101.5" with
     * streamType 0 gives popup + "101.5 MHz, FM", and streamType 0x21 gives the kHz, AM form. An
     * empty or null frequency returns "" and drops popup.
     */
    public static String formatFrequency(String frequency, int streamType, String popup) {
        return TextUtils.isEmpty(frequency) ? ""
                : (streamType & 0x20) != 0 ?
                        popup + frequency + " kHz, AM" :
                        popup + frequency + " MHz, FM"
                ;
    }

    /**
     * Uses the same prefix scheme as fromBundle, so both calls must be given the same key.
     */
    public void saveToBundle(Bundle args, String key) {
        args.putInt(key + "_id", _id);
        args.putString(key + "alias", alias);
        args.putString(key + "name", name);
        args.putInt(key + "rank", rank);
        args.putInt(key + "listeners", listeners);
        args.putInt(key + "countryId", countryId);
        args.putString(key + "country", country);
        args.putInt(key + "status", status);
        args.putString(key + "genres", genres);
        args.putString(key + "description", description);
        args.putBoolean(key + "starred", starred);
        args.putString(key + "genreIds", genreIds);
        args.putString(key + "catIds", catIds);
        args.putInt(key + "parentId", parentId);
        args.putInt(key + "regionId", regionId);
        args.putInt(key + "cityId", cityId);
        args.putInt(key + "played", played);
        args.putInt(key + "streamType", streamType);
        args.putString(key + "frequency", frequency);
        args.putInt(key + "version", version);
        args.putInt(key + "groupId", groupId);
        args.putString(key + "subtitle", subtitle);

        // Writes fixed null or 0 values under the keys that fromBundle reads and discards.
        args.putString(key + "streamUrl", null);
        args.putString(key + "trackInfoUrl", null);
        args.putString(key + "quality", null);
        args.putInt(key + "podcastId", 0);
        args.putString(key + "logoUrl", null);
        args.putString(key + "pingUrl", null);
    }

    public String getGenresText() {
        // Example: "rock,pop" becomes "rock ･pop"; the space sits before the dot, and any text
        // after the comma is kept as it is.
        return genres == null ? null : genres.replace(",", " \uFF65"); // " ･";
    }

    public String getWebsiteUrl() {
        return "https://stations.example/" + country + "/" + alias + "/";
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean isBlocked() {
        return (status & Station.STATUS_BLOCKED) != 0;
    }

    /**
     * Tests only the lowest status bit, so status 3 is active and status 2 is not.
     */
    public boolean isActive() {
        return (status & 1) == 1;
    }

    public boolean isPodcast() {
        // Matches stream type 4 exactly, unlike the 0x20 bit test in formatFrequency.
        return streamType == 4;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the read order in readFromParcel. Reordering either side makes every
        // later field read the wrong bytes.
        dest.writeInt(_id);
        dest.writeString(alias);
        dest.writeString(name);
        dest.writeInt(rank);
        dest.writeInt(listeners);
        dest.writeInt(countryId);
        dest.writeString(country);
        dest.writeInt(status);
        dest.writeString(genres);
        dest.writeString(description);
        dest.writeString(searchText);
        dest.writeByte((byte) (starred ? 1 : 0));
        dest.writeString(genreIds);
        dest.writeString(catIds);
        dest.writeInt(parentId);
        dest.writeInt(regionId);
        dest.writeInt(cityId);
        dest.writeInt(played);
        dest.writeInt(streamType);
        dest.writeString(frequency);
        dest.writeInt(version);
        dest.writeInt(groupId);
        dest.writeString(subtitle);
    }

    public boolean isHidden() {
        return (status & Station.STATUS_HIDDEN) != 0;
    }

    /**
     * Sets the field first, then builds ContentValues for the whole row. A positive id from the
     * insert means a new row was stored. A rejected insert that throws SQLException falls through
     * to updating the existing row.
     */
    public void saveStarred(boolean value, Context context) {
        starred = value;
        c.b.a.d_2 db = ContentHelper.getDb();
        ContentResolver resolver = context.getContentResolver();
        Uri uri = ContentHelper.getUri("station");
        ContentValues contentValues = db.l(this, null, null);
        String[] starredColumns = new String[]{ "starred" };
        long id;
        try {
            id = ContentUris.parseId(resolver.insert(uri, contentValues));
            if (id > 0) {
                return;
            }
        } catch (SQLException ignored) {
        }
        // insert failed: update only the starred column of the existing row
        Long rowId = contentValues.getAsLong("_id");
        // The update needs a positive _id in the values; without one the starred change is kept
        // only in memory.
        if (rowId != null && rowId > 0) {
            ArrayList<String> otherColumns = new ArrayList<>(contentValues.size());
            // Arrays.binarySearch requires a sorted array, so adding more column names here still
            // works.
            Arrays.sort(starredColumns);
            // Column names are collected first and removed afterwards, so the values are not
            // changed while their entries are being iterated.
            for (Map.Entry<String, Object> valueEntry : contentValues.valueSet()) {
                String column = valueEntry.getKey();
                if (Arrays.binarySearch(starredColumns, column) < 0)
                    otherColumns.add(column);
            }
            for (String column : otherColumns)
                contentValues.remove(column);
            // Only the starred column is left, so the update changes that column alone. Example:
            // rowId 42 gives the selection "_id = 42".
            resolver.update(uri, contentValues, "_id" + " = " + rowId, null);
        }
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
