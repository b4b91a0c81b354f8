/*
 * Collects query parameters for Ampache requests and turns them into name/value pairs. Scalar
 * strings live in stringParams, and structured values (maps, lists, arrays, sets) live in
 * objectParams. Those structured values are flattened recursively into bracketed names. encode
 * gives a UTF-8 URL-encoded query string, while toString joins the raw values without encoding and
 * shows stream and file entries as placeholders.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class RequestParams 
{
    /**
     * The four maps are ConcurrentHashMaps, which reject null keys and values; the add methods
     * therefore skip nulls instead of throwing. Iteration order follows hashing, not insertion.
     */
    protected ConcurrentHashMap<String, String> stringParams;
    protected ConcurrentHashMap<String, Object> streamParams;
    protected ConcurrentHashMap<String, Object> fileParams;
    protected ConcurrentHashMap<String, Object> objectParams;
    protected boolean strict = false;

    public RequestParams(Map<String, String> params) {
        initMaps();

        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet())
            {
                this.addStringParam(entry.getKey(), entry.getValue());
            }
        }
    }

    public RequestParams() {
        this(null);
    }

    public void addStringParam(String key, String value) {
        if (key != null && value != null) {
            stringParams.put(key, value);
        }
    }

    public void addObjectParam(String key, Object object)
    {
        if (key != null && object != null) {
            objectParams.put(key, object);
        }
    }

    /**
     * Repeated values under one key collect in a HashSet, so duplicates are dropped and order is
     * not kept. For example, adding "a" twice and then "b" yields two pairs, both named with the
     * bare key. If the key already holds some other object type, the value is silently ignored.
     */
    public void addArrayValue(String key, String value)
    {
        if (key != null && value != null) {
            Object param = objectParams.get(key);

            if (param == null) {
                param = new HashSet<String>();
                this.addObjectParam(key, param);
            }

            if (param instanceof List) {
                ((List<String>)param).add(value);
            }
            else if (param instanceof Set) {
                ((Set<String>)param).add(value);
            }
        }
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : stringParams.entrySet())
        {
            if (result.length() > 0)
                result.append("&");
            result.append(entry.getKey());
            result.append("=");
            result.append(entry.getValue());
        }
        for (Map.Entry<String, Object> entry : streamParams.entrySet())
        {
            if (result.length() > 0)
                result.append("&");
            result.append(entry.getKey());
            result.append("=");
            result.append("STREAM");
        }
        for (Map.Entry<String, Object> entry : fileParams.entrySet())
        {
            if (result.length() > 0)
                result.append("&");
            result.append(entry.getKey());
            result.append("=");
            result.append("FILE");
        }
        List<BasicNameValuePair> lparams = flattenParam(null, objectParams);

        for (BasicNameValuePair kv : lparams) {
            if (result.length() > 0)
                result.append("&");
            result.append(kv.getName());
            result.append("=");
            result.append(kv.getValue());
        }
        return result.toString();
    }

    private void initMaps()
    {
        stringParams = new ConcurrentHashMap<String, String>();
        streamParams = new ConcurrentHashMap<String, Object>();
        fileParams = new ConcurrentHashMap<String, Object>();
        objectParams = new ConcurrentHashMap<String, Object>();
    }

    protected List<BasicNameValuePair> toNameValuePairs()
    {
        // root params

        List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();

        for (Map.Entry<String, String> entry : stringParams.entrySet()) {
            params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }

        params.addAll(flattenParam(null, objectParams));

        return params;
    }

    /**
     * Keys of a nested map are sorted and appended in brackets, so {"a":{"y":"1","x":"2"}} gives
     * a[x]=2 then a[y]=1. Lists and arrays add "[]" to the name, while sets reuse the name
     * unchanged. Only String leaves produce pairs; values of any other type, such as numbers, are
     * dropped.
     */
    private List<BasicNameValuePair> flattenParam(String kp, Object value)
    {
        List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();

        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>)value;
            List<String> list = new ArrayList<String>(map.keySet());

            Collections.sort(list);

            for (String k : list) {
                Object v = map.get(k);
                if (v != null) {
                    // recursively flatten the map.
                    String fk;
                    if (kp != null) {
                        fk = String.format("%s[%s]", kp, k);
                    }
                    else {
                        fk = k;
                    }

                    params.addAll(flattenParam(fk, v));
                }
            }
        }
        else if (value instanceof List) {
            List<Object> list = (List<Object>)value;
            for (Object v : list) {
                String lkp = String.format("%s[]", kp);
                params.addAll(flattenParam(lkp, v));
            }
        }
        else if (value instanceof Object[]) {
            Object[] array = (Object[])value;
            for (Object v : array) {
                String lkp = String.format("%s[]", kp);
                params.addAll(flattenParam(lkp, v));
            }
        }
        else if (value instanceof Set) {
            Set<Object> set = (Set<Object>)value;
            for (Object v : set) {
                params.addAll(flattenParam(kp, v));
            }
        }
        else if (value instanceof String) {
            params.add(new BasicNameValuePair(kp, (String) value));
        }

        return params;
    }

    protected String encode() {
        // The pairs are URL-encoded as UTF-8 and joined with "&". String parameters come first,
        // followed by the flattened object parameters.
        return URLEncodedUtils.format(toNameValuePairs(), "UTF-8");
    }
}
