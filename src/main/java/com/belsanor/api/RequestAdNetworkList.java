package com.belsanor.api;

import android.location.Location;

import com.belsanor.UserDeviceContext;
import com.belsanor.parameter.HttpRequestParameters;
import com.belsanor.util.SimpleParameterContainer;
import com.bramenia.HttpClientRequestable;
import com.bramenia.HttpResponseContentException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/** Ask the network the content of the ad-network package. **/
class RequestAdNetworkList implements HttpClientRequestable<ArrayList<AdNetworkContext>>{

    /**
     * The rootUrl of the request
     */
    private final String rootUrl = System.getProperty("belsanor.server", "http://www.adserver.example") + "/p";

    /** The url to reach. */
    private final String url;

    /** The list of installed ad network SDK. */
    private final Set<Integer> installedAdNetworks;

    /**
     * The device specific screen dimension.
     */
    private final String screenDimension;

    /** The response entry that indicates the list of ad networks */
    private static final String RESPONSEENTRY_NETWORKS = "adnetworks";

    /** The delimiter for entry in the response */
    private static final Pattern entryDelimiter = Pattern.compile("\t");

    /** The delimiter between key and value of an entry */
    private static final Pattern keyValueDelimiter = Pattern.compile(":");

    /** The delimiter for a value */
    private static final Pattern valueDelimiter = Pattern.compile(",");

    /**
     * The request URL and the screen dimension are both fixed here, so every context this request
     * produces carries the same screen dimension.
     */
    protected RequestAdNetworkList(HttpRequestParameters httpParams, Set<Integer> availableAdNetworkSDKs) {
        installedAdNetworks = availableAdNetworkSDKs;
        url = httpParams.appendRequestParameter(rootUrl);

        // Save specific server data
        screenDimension = httpParams.get(UserDeviceContext.PARAM_SCREEN_DIMENSION);
    }

    /* (non-Javadoc)
     * @see com.bramenia.HttpClientRequestable#createHttpRequest()
     */
    @Override
    public final HttpUriRequest createHttpRequest() {
        return new HttpGet(url);
    }

    /* (non-Javadoc)
     * @see com.bramenia.HttpClientRequestable#getRequestUrl()
     */
    @Override
    public final String getRequestUrl() {
        return url;
    }

    /**
     * @see com.bramenia.HttpClientRequestable#processResponse(java.io.InputStream)
     */
    @Override public final ArrayList<AdNetworkContext> processResponse(InputStream responseStream) throws IOException, HttpResponseContentException, InvalidApiKeyException {
        // Only the first line of the response is read; the whole answer is expected as one line of
        // tab-separated key:value entries.
        BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream), 2048);
        String line = reader.readLine();
        // A missing or empty first line is a content error, not an empty list.
        if (line == null || line.length() <= 0) {
            throw new HttpResponseContentException("No data in response from " + RequestAdNetworkList.class.getSimpleName());
        }

        // The api key check is a plain substring match on the raw line and runs before any
        // parsing.
        if(line.indexOf("bad_api_key") > -1)
        {
            throw new InvalidApiKeyException("Invalid api key");
        }

        // Only networks whose ids are in installedAdNetworks survive parsing. If none match,
        // networkIds is never set and the check below throws.
        SimpleParameterContainer lineEntries = processLine(line, installedAdNetworks);

        /// Test the ground data
        if(lineEntries.get("networkIds") == null)
        {
            throw new HttpResponseContentException("Missing data for key 'networkIds'");
        }

        if(lineEntries.get("networkKeys") == null)
        {
            throw new HttpResponseContentException("Missing data for key 'networkKeys'");
        }

        Location ll = null;
        String lat = lineEntries.get("lat");
        String lon = lineEntries.get("lon");
        // A location is built only when both lat and lon are present. A non-numeric value throws
        // NumberFormatException out of this method.
        if(lat != null && lon != null)
        {
            ll = new Location("ADSWHIRL");
            ll.setLatitude(Double.parseDouble(lat));
            ll.setLongitude(Double.parseDouble(lon));
        }

        String [] keywords = null;
        if(lineEntries.get("keywords") != null)
        {
            keywords = lineEntries.get("keywords").split(",");
            for(int i = 0 ; i < keywords.length ; i++)
            {
                keywords[i] = keywords[i].trim();
            }
        }

        String networkIds = lineEntries.get("networkIds");
        String networkKeys = lineEntries.get("networkKeys");

        final ArrayList<AdNetworkContext> adContexts = new ArrayList<AdNetworkContext>(10);
        if(networkIds != null && networkKeys != null)
        {
            // Ids and keys were appended in lockstep by processRawEntry, so index x pairs an id
            // with its own key. For example "adnetworks:3|k3,5|k5" with installed {5} gives ids
            // "5" and keys "k5".
            String [] networksIdsData = lineEntries.get("networkIds").split(",");
            String [] networkApikeysData = lineEntries.get("networkKeys").split(",");
            for(int x = 0 ; x < networksIdsData.length ; x++)
            {
                // All contexts share the same keywords array, demographic values and location.
                adContexts.add(new AdNetworkContext(Integer.parseInt(networksIdsData[x]),
                        networkApikeysData[x],
                        keywords,
                        lineEntries.get("age"),
                        lineEntries.get("gen"),
                        lineEntries.get("zip"),
                        lineEntries.get("edu"),
                        lineEntries.get("eth"),
                        lineEntries.get("inc"),
                        lineEntries.get("mar"),
                        lineEntries.get("sex"),
                        lineEntries.get("pol"),
                        ll,
                        screenDimension));
            }
        }

        return adContexts;
    }

    /**
     * The line is split on tabs, and each entry is parsed on its own into one container.
     */
    private static final SimpleParameterContainer processLine(String line, Set<Integer> availableAdNetworkSDKs) {
        // Split entries by \t
        String [] data = entryDelimiter.split(line);

        SimpleParameterContainer entries = new SimpleParameterContainer();
        for(String entry : data)
        {
            processRawEntry(entry, entries, availableAdNetworkSDKs);
        }

        return entries;
    }

    private static final void processRawEntry(String entry, SimpleParameterContainer params, Set<Integer> availableAdNetworkSDKs) {
        // Split key and values by :
        String [] keyValue = keyValueDelimiter.split(entry);
        // An entry is split on every colon but only the text between the first and second colon is
        // kept. Entries with no value or a blank value are dropped.
        if(keyValue.length < 2 || keyValue[1].trim().length() == 0)
        {
            // Either the key or the value is missing
            return;
        }

        // Special case for network
        if(keyValue[0].equalsIgnoreCase(RESPONSEENTRY_NETWORKS))
        {
            // Split the networks by ,
            String [] networks = valueDelimiter.split(keyValue[1]);

            // Here we will keep only the available networks
            StringBuilder networkIds = new StringBuilder();
            StringBuilder networkKeys = new StringBuilder();
            for(String s : networks)
            {
                // Each network entry looks like this : id|key
                final String [] idNkey = s.split("\\|");
                // Keep only the ad networks that are installed
                if(availableAdNetworkSDKs.contains(Integer.parseInt(idNkey[0])))
                {
                    // The comma is written only between items, so the result never starts or ends
                    // with one.
                    if(networkIds.length() > 0)
                    {
                        networkIds.append(",");
                    }
                    networkIds.append(new String(idNkey[0].trim()));

                    if(networkKeys.length() > 0)
                    {
                        networkKeys.append(",");
                    }
                    networkKeys.append(new String(idNkey[1].trim()));
                }
            }
            // Now that we have matched the packaged ad networks to matching SDKs, let's store
            if(networkIds.length() > 0)
            {
                params.set("networkIds", networkIds.toString());
            }
            if(networkKeys.length() > 0)
            {
                params.set("networkKeys", networkKeys.toString());
            }

            // We are done
            return;
        }

        // Catch all
        params.set(new String(keyValue[0]), new String(keyValue[1].trim()));
    }

    /* (non-Javadoc)
     * @see com.bramenia.HttpClientRequestable#useBufferedEntity()
     */
    @Override
    public final boolean useBufferedEntity() {
        // We will just do a GET request and do not save the data
        return false;
    }
}
