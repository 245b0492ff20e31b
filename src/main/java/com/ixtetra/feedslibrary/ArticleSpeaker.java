package com.ixtetra.feedslibrary;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.text.Html;

import com.ixtetra.utils.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads a stream in chunks of at most MAX_CHUNK_SIZE bytes and speaks one chunk at a time. Each
 * completed utterance triggers the read of the next chunk.
 */
public class ArticleSpeaker implements TextToSpeech.OnInitListener,  TextToSpeech.OnUtteranceCompletedListener {
	    private static final String TAG = "ArticleSpeaker";
	    
	    private static final long MAX_CHUNK_SIZE = 4096;
	    private TextToSpeech engine;	    
	    private boolean engineAvailable;
	    /**
	     * This buffer is reused for every chunk, and its length caps the text passed to one speak
	     * call.
	     */
	    byte[] content = new byte[(int) MAX_CHUNK_SIZE];
	    private boolean speaking;
	    /**
	     * The field is static, so all instances share it and only the most recently started chunk
	     * can continue the reading.
	     */
	    private static String utteranceId;
	    private InputStream is;
	    private boolean html;
	    private ArticleSpeakerListener listener;
	    private boolean stopped;
	    /**
	     * Bytes read past the end of the last chunk, kept at the start of content for the next one.
	     */
	    private int pending;

	    public ArticleSpeaker(Context appContext, ArticleSpeakerListener listener) {
	        this.listener = listener;
	        engine = new TextToSpeech(appContext, this);
	    }

	    public boolean isSpeaking() {
	        return speaking;
	    }

	    public void stop() {
	        stopped = true;
	        engine.stop();
	        utteranceId = null;
	        speaking = false;
	        // With the id cleared no further chunk is read, so the stream is closed here.
	        try {
	            is.close();
	        } catch (IOException e) {
	            Log.error(TAG, "Cannot close article", e);
	        }
	    }

	    /**
	     * Releases the speech engine. The speaker cannot speak after this.
	     */
	    public void shutdown() {
	        engine.shutdown();
	    }

	    public boolean speak(InputStream is, boolean html) throws IOException {
	        this.is = is;
	        this.html = html;
	        stopped = false;
	        pending = 0;
	        return (speakNextChunk(is, html));
	    }

	    private boolean speakNextChunk(InputStream is, boolean html) throws IOException {
			boolean done = true;
			try {
				long read = is.read(content, pending, content.length - pending);
				long chunkSize = pending + Math.max(read, 0);
				// Nothing left at end of stream, or a pending stop request, closes the stream and
				// reports completion.
				if (chunkSize <= 0 || stopped) {
					if(Log.isLoggable(Log.DEBUG)) {
						Log.debug(TAG, "Speaking is over");
					}
					is.close();
					done = true;
	            } else {
	            	if(Log.isLoggable(Log.DEBUG)) {
	            		Log.debug(TAG, "More to speak, continue");
	            	}

			            // While more may follow, the chunk ends on a whole tag, word and character.
			            int end = read > 0 ? chunkEnd((int) chunkSize) : (int) chunkSize;
			            String contentStr = new String(content, 0, end, "UTF-8");
			            pending = (int) chunkSize - end;
			            System.arraycopy(content, end, content, 0, pending);
			            if (html) {
			                contentStr = Html.fromHtml(contentStr).toString();
			            }
			            done = false;						
			            HashMap<String, String> params = new HashMap<String, String>();
			            // The id ties the completion callback to this chunk, and
			            // onUtteranceCompleted ignores any other id.
			            utteranceId = "utteranceId-" + System.currentTimeMillis();
			            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
			            speaking = true;
						// QUEUE_FLUSH drops anything still queued, so at most one chunk is pending
						// at a time.
						engine.speak(contentStr, TextToSpeech.QUEUE_FLUSH, params);
	            }
			} finally {
				// This also runs when read or close throws, because done starts true, so the flags
				// reset and the listener still hears completion.
				if (done) {
		            speaking = false;
		            utteranceId = null;
		            if (listener != null) {
		                listener.onSpeakCompleted();
		            }
				}				
			}
			return done;
	    }

	    /**
	     * Returns where the size bytes of content end after the last white space or '>', and before
	     * a tag still open there; the whole size when there is no such place.
	     */
	    private int chunkEnd(int size) {
	        int end = size;
	        while (end > 0 && content[end - 1] != '>' && (content[end - 1] & 0xff) > ' ') {
	            end--;
	        }
	        for (int i = end - 1; i >= 0 && content[i] != '>'; i--) {
	            if (content[i] == '<') {
	                end = i;
	            }
	        }
	        return end > 0 ? end : size;
	    }

		@Override
	    public void onUtteranceCompleted(String uttId) {
	        if(Log.isLoggable(Log.DEBUG)) {
	            Log.debug(TAG, "Utterance completed " + uttId + "," + utteranceId);
	        }
	        // After stop() the id is null, so a late callback for the cancelled chunk does
	        // nothing.
	        if (uttId.equals(utteranceId)) {
			try {
				if(Log.isLoggable(Log.DEBUG)) {
					Log.debug(TAG, "Still available " + is.available() + " stopped " + stopped);
				}
				speakNextChunk(is, html);
			} catch (IOException ioe) {
				Log.error(TAG, "Cannot speak", ioe);
			}
		}
	    }

	    @Override
	    public void onInit(int status) {      
	        
	        // Speech is available only if init succeeded and the default locale is supported at
	        // some level. Only then is the completion listener set, and without it no chunk after
	        // the first is read.
	        if (status == TextToSpeech.SUCCESS) {		      
	        	
	        	// Check that the default locale is supported
		        Locale currentLocale = Locale.getDefault();

		        int langAvailable = engine.isLanguageAvailable(currentLocale);
	                        
		        if (langAvailable == TextToSpeech.LANG_COUNTRY_AVAILABLE 
		        		|| langAvailable == TextToSpeech.LANG_AVAILABLE
		        		|| langAvailable == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
		        	engineAvailable = true;		
		        	if(Log.isLoggable(Log.DEBUG)) {
		        		Log.debug(TAG, "Setting utterance completed listener");
		        	}
		        	engine.setOnUtteranceCompletedListener(this);
		        } else {
		        	engineAvailable = false;
		        }
	        } else {
	        	engineAvailable = false;
	        }
	        
	        if(listener != null) {
	        	listener.onInitCompleted(engineAvailable);	        	
	        }
	        
	        Log.debug(TAG,
					"Text to speech availability "
							+ engineAvailable);	        
	    }

	    public interface ArticleSpeakerListener {
	        void onSpeakCompleted();
	        void onInitCompleted(boolean speakingAvailable);
	    }
}
