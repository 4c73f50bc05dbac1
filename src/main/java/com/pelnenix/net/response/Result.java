package com.pelnenix.net.response;

import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONArray;
import org.json.JSONObject;

/** Simple wrapper class for json object or json array. Until you call {@link #getObject}
 * you need to assume a result could be either a JSONObject or a JSONArray. Add utility
 * methods here as needed. */
public class Result
{
    private final boolean isArray;
    private final JSONObject json;
    private final JSONArray array;

    /**
     * Returns null, not an exception, for empty content or an HTML content type, so callers must
     * null-check. Any parse failure is wrapped in a ResultException.
     */
    public static Result fromContent(final String content, final String contentType) throws ResultException
    {
        if (TextUtils.isEmpty(content))
        {
            return null;
        }
        if ((contentType != null) && contentType.contains("text/html"))
        {
            return null;
        }

        try
        {
            // Only the first character decides between array and object. Text with whitespace
            // before "[" takes the object path, fails to parse and ends in a ResultException.
            if (content.startsWith("["))
            {
                final JSONArray array = JSONArrayInstrumentation.init(content);
                return new Result(array);
            }
            else
            {
                final JSONObject json = JSONObjectInstrumentation.init(content);
                return new Result(json);
            }
        }
        catch (Exception e)
        {
            throw new ResultException(e);
        }
    }

    private Result(final JSONObject json)
    {
        if (json == null)
        {
            throw new IllegalArgumentException("json object cannot be null");
        }
        // Exactly one of json and array is non-null, and isArray says which one. hashCode, equals
        // and toString rely on this.
        this.isArray = false;
        this.json = json;
        this.array = null;
    }

    private Result(final JSONArray array)
    {
        if (array == null)
        {
            throw new IllegalArgumentException("json object cannot be null");
        }
        this.isArray = true;
        this.json = null;
        this.array = array;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        if (this.isArray)
        {
            return this.array.hashCode();
        }
        return this.json.hashCode();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o)
    {
        if (this.isArray)
        {
            return this.array.equals(o);
        }
        return this.json.equals(o);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        try
        {
            if (this.isArray)
            {
                // Indents the output by 2 spaces per level.
                return (!(array instanceof JSONArray))?array.toString(2):JSONArrayInstrumentation.toString(array, 2);
            }
            else
            {
                return (!(json instanceof JSONObject))?json.toString(2):JSONObjectInstrumentation.toString(json, 2);
            }
        }
        catch (Exception e)
        {
            return (!(json instanceof JSONObject))?json.toString():JSONObjectInstrumentation.toString(json);
        }
    }


    /**
     * Returns the actually json object or array given into the constructor.
     *
     * @return either a {@link org.json.JSONObject} or {@link org.json.JSONArray}. It is safe to cast to either object.
     */
    public Object getObject()
    {
        // Tests array rather than isArray; given the constructor rule, both give the same result.
        if (this.array != null)
        {
            return this.array;
        }
        return this.json;
    }
}
