package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.util.StringUtility;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * A survey or poll of the event's survey product (cvent_survey_id). It belongs to the entities that share one of
 * its tags (taggings of table "surveys").
 */
@DatabaseTable(tableName = "surveys")
public class Survey extends SyncObject implements Parcelable {

    public enum SurveyType {
        STANDARD,
        POLLING;

        public String value() {
            return name().toLowerCase(Locale.US);
        }
    }

    public Survey() {
        super();
    }

    public Survey(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("name", String.class);
        map.put("cvent_survey_id", Long.class);
        map.put("survey_type", String.class);
        map.put("is_live", Boolean.class);
        map.put("context_uuid_generator_type", String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    public String getName() {
        return getAsString("name");
    }

    public Long getCventSurveyId() {
        return getAsLong("cvent_survey_id");
    }

    /**
     * @return "standard" or "polling"
     */
    public String getSurveyType() {
        return getAsString("survey_type");
    }

    public boolean isLive() {
        return getAsBoolean("is_live");
    }

    /**
     * @return what the survey context is made of: "event", "entity" or "external_ref"
     */
    public String getContextUuidGeneratorType() {
        return getAsString("context_uuid_generator_type");
    }

    /**
     * @return the live surveys of the type whose tags are among the tag names
     */
    public static List<Survey> getRelatedSurveys(SyncObject entity, Set<String> tagNames, SurveyType type) {
        if (entity == null || tagNames == null || tagNames.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> args = new ArrayList<String>();
        args.add(type.value());
        args.addAll(tagNames);
        String criteria = "survey_type = ? AND is_live IN ('1', 't', 'true') AND oid IN (SELECT tg.entity_record_oid FROM taggings tg"
                + " JOIN tags t ON tg.tag_oid = t.oid WHERE tg.entity_table_name = 'surveys' AND t.name IN ("
                + StringUtility.questionMarksSeperatedByDelimiter(tagNames.size(), ",") + "))";
        return findByCriteria(Survey.class, criteria, args.toArray(new String[0]), "name COLLATE NOCASE ASC");
    }

    /**
     * @return the survey context: a name-based UUID of the event and survey, plus the entity or the entity's
     * external reference when the generator type asks for it
     */
    public static UUID generateSurveyContext(String eventOid, String cventSurveyId, String entityOid,
                                             String generatorType, String externalRef) {
        StringBuilder name = new StringBuilder().append(eventOid).append(':').append(cventSurveyId);
        if ("entity".equals(generatorType) && !TextUtils.isEmpty(entityOid)) {
            name.append(':').append(entityOid);
        } else if ("external_ref".equals(generatorType) && !TextUtils.isEmpty(externalRef)) {
            name.append(':').append(externalRef);
        }
        return UUID.nameUUIDFromBytes(name.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Survey> CREATOR = new Parcelable.Creator<Survey>() {
        @Override
        public Survey createFromParcel(Parcel in) {
            return new Survey(in);
        }

        @Override
        public Survey[] newArray(int size) {
            return new Survey[size];
        }
    };
}
