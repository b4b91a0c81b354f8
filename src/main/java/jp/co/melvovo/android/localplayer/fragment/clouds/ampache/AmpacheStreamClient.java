/*
 * Proxies one Ampache song to a local player by writing an HTTP response head and then the body
 * into the client's output stream. process first resolves the track path into a server URL and
 * song id and asks AmpacheService for the song's metadata. It then opens the song's remote URL
 * with the player's own request headers and picks one of three ways to produce the body. When the
 * length is known and the type is playable, it forwards the upstream stream and a filtered copy of
 * its headers. Otherwise it uses the song's lastPlayed value as the length, or downloads the whole
 * body into cacheFile first and serves that file with a rebuilt Content-Length.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheSong;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.net.StreamCacheStrategyCreator.StreamCacheStrategy;
import jp.co.melvovo.android.localplayer.net.URLConnectionClient;
import jp.co.melvovo.android.localplayer.net.URLConnectionClient.URLRequest;
import jp.co.melvovo.android.localplayer.net.URLConnectionClient.URLResponse;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.xml.sax.SAXException;

public class AmpacheStreamClient extends StreamCacheStrategy {
	private static final String logTag = AmpacheStreamClient.class.getSimpleName();

	/**
	 * Created on the first process call and reused afterwards; its server URL is reset on every
	 * call.
	 */
	private AmpacheService service;

	public AmpacheStreamClient(File cacheFile) {
		super(cacheFile);
	}
	
    @Override
    public void process(StreamCacheClient client, HttpRequest request, BufferedOutputStream os, Track track) {
        LogUtil.debug(logTag, "execute ampache request");
        if(service == null){
        	this.service = new AmpacheService(client.getContext());
        }
        URLConnectionClient httpClient = new URLConnectionClient();
        InputStream is = null;
        try {
        	// The path after the scheme is split at its last slash, so "host/ampache/123" gives
        	// server URL "host/ampache" and id "123". A path with no slash makes substring throw,
        	// and the generic catch below logs it.
        	String uri = StreamCacheClient.stripScheme(track.getPath());
            long offset = 0;
            Header[] headers = request.getAllHeaders();
        	int i = uri.lastIndexOf("/");
        	String url = uri.substring(0, i);
        	String id = uri.substring(i+1);
        	service.setServerUrl(url);
            AmpacheService.AmpacheSongParser pr = (AmpacheService.AmpacheSongParser) service.request("song", id, 0, -1);
            // If no song comes back, the method returns without writing anything to os.
            if(pr == null || pr.items == null || pr.items.size() <= 0){
            	return;
            }
            AmpacheSong ampacheSong = (AmpacheSong) pr.items.get(0);
            // Points the song's stream URL back at this proxy scheme, keyed by server URL and song
            // id.
            ampacheSong.setStreamUrl(StreamCacheClient.ampacheKey+"://"+service.getServerUrl()+"/"+ampacheSong.id);

            LogUtil.debug(logTag,  String.format("start request url: %s", ampacheSong.genre));
            // The upstream request goes to the URL held in ampacheSong.genre, not to the stream
            // URL set just above.
            URLRequest req = new URLRequest(new URL(ampacheSong.genre));
            // Every incoming header is copied upstream, so a Range request is passed on to the
            // server as well as read locally.
            for(Header h: headers){
                req.addHeader(h);
            	LogUtil.debug(logTag,  String.format("request: %s - %s", h.getName(), h.getValue()));
            	
            	if(h.getName().equals("Range")){
            		// The start of the byte range becomes the offset. For "bytes=100-200" the
            		// capture is "100-" and removing the dash leaves 100; for "bytes=100-" it is
            		// also 100.
            		String range =   h.getValue().replaceFirst(".*bytes=([^&]+-).*", "$1").replace("-", "");
            		offset = MiscUtils.parseLong(range);
            	}
            }
	        URLResponse response = httpClient.execute(req);
	        LogUtil.verbose(logTag, "--- Proxy Header");

            int respCode = response.getStatusCode();

            LogUtil.debug(logTag, "statusCode:" + respCode);
            LogUtil.debug(logTag, "reasonPhrase:" + response.getMessage());
            
            // On a non-success code, only the status line is relayed and no body is sent.
            if (!isSuccessResponse(respCode)) {
                sendStatusLine(respCode, response.getMessage(), os);
                return;
            }
            
            LogUtil.debug(logTag, "reading headers");
            StringBuilder sb = new StringBuilder();
            // The reason phrase is always written as OK, even for codes such as 206. Header lines
            // end with "\n" and a blank line ends the head.
            sb.append("HTTP/1.1 ").append(respCode).append(" OK").append("\n");
            
            long contentLength = response.getContentLength();
            long length;
            Map<String, List<String>> headerMap = response.getHeaders();
            String mimetype = MiscUtils.joinValues(headerMap.get("Content-Type"));
            // Upstream headers pass through unchanged only when the length is positive and the
            // MIME type is playable, because only then is the upstream Content-Length known to be
            // accurate.
            if (contentLength > 0 && MiscUtils.isPlayableMimeType(mimetype)) {
	            	sendEvent(client.getContext(), "Streaming", "ampache", "length.has", ampacheSong.lastPlayed);
	            	LogUtil.debug(logTag, "Lengthはわかるのでそのまま橋渡しする");
	            	for (Iterator<String> it = headerMap.keySet().iterator(); it.hasNext();) {
	            	    String key = it.next();
	                	String val = MiscUtils.joinValues(headerMap.get(key));
	            		LogUtil.debug(logTag,  String.format("response: %s - %s", key, val));
	            		if (key != null) {
	    	            	// Matching uses startsWith, so this list also admits longer names that
	    	            	// share a prefix. Any header not in the list is dropped.
	    	            	if(key.startsWith("Accept-Ranges")
	    	            			||key.startsWith("Connection")
	    	            			||key.startsWith("Content-Disposition")
	    	            			||key.startsWith("Content-Encoding")
	    	            			||key.startsWith("Content-Type")
	    	            			||key.startsWith("Date")
	    	            			||key.startsWith("Keep-Alive")
	    	            			||key.startsWith("Server")
	    	            			||key.startsWith("Content-Length")
	    	            			||key.startsWith("Content-Range")
	    	            			||key.startsWith("X-Content-Type-Options")
	    	            			){
	    	            		sb.append(key).append(": ").append(val).append("\n");
	    	            	} 
	    	            	// A Range header in the response also resets the offset, which
	    	            	// overrides any value taken from the request.
	    	            	if(key.startsWith("Range")){
	    	            		String range =  val.replaceFirst(".*bytes=([^&]+-).*", "$1").replace("-", "");
	    	            		offset = MiscUtils.parseLong(range);
	    	            	}
	            		}
	                }
	            	sb.append("\n");
	            	is = response.getInputStream();
	            	length = contentLength;
            } else {
	            	sendEvent(client.getContext(), "Streaming", "ampache", "length.zero", ampacheSong.lastPlayed);
	                LogUtil.debug(logTag, "Length不明、ヘッダ情報は作りなおしてデータを橋渡し");
	            	for (Iterator<String> it = headerMap.keySet().iterator(); it.hasNext();) {
	            	    String key = it.next();
	                	String val = MiscUtils.joinValues(headerMap.get(key));
	            		if (key != null) {
	    	            	// Content-Length and Content-Range are left out here, because this
	    	            	// branch writes its own Content-Length below.
	    	            	if(key.startsWith("Accept-Ranges")
							        				||key.startsWith("Connection")
							        				||key.startsWith("Content-Disposition")
							        				||key.startsWith("Content-Encoding")
							        				||key.startsWith("Content-Type")
							        				||key.startsWith("Date")
							        				||key.startsWith("Keep-Alive")
	    											||key.startsWith("Server")
	    									){
	    	            		sb.append(key).append(": ").append(val).append("\n");
	    	            	} 
	    	            	if(key.startsWith("Range")){
	    	            		String range =  val.replaceFirst(".*bytes=([^&]+-).*", "$1").replace("-", "");
	    	            		offset = MiscUtils.parseLong(range);
	    	            	}
	            		}
	                }
	            	
            		// A non-negative lastPlayed with a playable type is trusted as the body
            		// length, so the upstream stream is forwarded directly. Otherwise the decoded
            		// body is downloaded into cacheFile, its returned size becomes the length, and
            		// the file is served instead.
            		if(ampacheSong.lastPlayed >= 0 && MiscUtils.isPlayableMimeType(mimetype)){
		            	length = ampacheSong.lastPlayed;
		            	is = response.getInputStream();
            		} else {
	                	length = downloadForCache(client, response.getDecodedInputStream(), track);
		            	is = new FileInputStream(this.cacheFile);
            		}
	            	sb.append("X-Content-Type-Options: nosniff").append("\n");
	            	sb.append("Content-Length: ").append(length).append("\n");
	            	sb.append("\n");
            }

            LogUtil.debug(logTag, "headers done");
            byte[] d = sb.toString().getBytes();

            LogUtil.debug(logTag, "writing to client");
            os.write(d, 0, d.length);
                    
            // If the client has already stopped, only the head has been sent and no body is
            // streamed.
            if(client.isStopped()){
            	return;
            }

            LogUtil.debug(logTag, "Write from Stream");
            // Both contentLength and length are passed. In the rebuilt-header branch,
            // contentLength may still be zero or negative while length holds the value that was
            // written as Content-Length.
            streamAndCache(client, is, os, offset, contentLength, length, track);
            os.flush();
        } catch (IOException e) {
            LogUtil.errorWithException(logTag, "HTTP Respons取得エラー", e);
        } catch(Exception e){
            LogUtil.errorWithException(logTag, "HTTP Respons取得エラー", e);
        } finally {
		    if(httpClient != null){
    			httpClient.disconnect();
		    }
            if (is != null) {
                try {
                    // Errors while closing the stream are ignored so that they cannot mask an
                    // earlier result.
                    is.close();
                } catch (IOException e) {
            		
            	}
            }
        }
    }
}
