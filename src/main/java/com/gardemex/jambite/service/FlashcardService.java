/*
 * Uploads flashcard scores and keeps failed uploads in a queue, stored as JSON in preferences so
 * it survives a restart. onCreate restores the queue and retries its head. onStart either sends a
 * new score built from intent extras or, when no words extra is given, retries the queue head.
 * sendStatus allows only one request in flight, guarded by wordStatusIsCurrentlyBeenSent. Each
 * success removes a queued item and sends the next one, and every outcome is reported through a
 * local broadcast.
 */
package com.gardemex.jambite.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.RequestObject;
import com.gardemex.jambite.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FlashcardService extends Service
{
    private static final String TAG = "CheckExpirationSrv";
    /**
     * Extra key for the text in a FLASHCARD_RESULT broadcast; listeners register for
     * FLASHCARD_RESULT with LocalBroadcastManager.
     */
    public static final String FLASHCARD_MESSAGE="com.gardemex.jambite.FlascardService.MESSAGE";
    public static final String FLASHCARD_RESULT="com.gardemex.jambite.FlascardService.REQUEST_PROCESSED";
    RestClient application;
    private LocalBroadcastManager broadcaster;
    /**
     * Pending uploads, oldest first. Only the head is ever retried, and each change is written
     * back through saveRequestObjects.
     */
    ArrayList<RequestObject> requestObjects = new ArrayList<RequestObject>();
    /**
     * True while an upload call is outstanding. It is set before the call and cleared in both
     * callbacks, so a sendStatus that arrives in between queues the score instead of sending it.
     */
    boolean wordStatusIsCurrentlyBeenSent=false;
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        if(application==null)
        {
            application =(RestClient)(getApplication());
        }
        broadcaster = LocalBroadcastManager.getInstance(this);
        // The queue must be loaded before any send, because both the retry below and later calls
        // read requestObjects.
        loadRequestObjects();
        if(requestObjects.size()>0)
        {
            sendStatus(requestObjects.get(0),true);
        }
    }

    /**
     * Serializes the whole queue with Gson and stores it under flash_card_request_objects,
     * replacing the earlier copy.
     */
    private void saveRequestObjects()
    {
        Gson gson  = new Gson();
        String requestObjectsAsString = gson.toJson(requestObjects);
        Utils.putStringInPreferences(getApplicationContext(),requestObjectsAsString,"flash_card_request_objects");
    }

    private void loadRequestObjects()
    {
        Gson gson  = new Gson();
        String requestObjectsAsString = Utils.getStringFromPreferences(getApplicationContext(),"","flash_card_request_objects");

        // An absent or blank stored value leaves the empty list from the field initializer.
        if(requestObjectsAsString!=null && !requestObjectsAsString.trim().isEmpty())
        {
            requestObjects = gson.fromJson(requestObjectsAsString,new TypeToken<List<RequestObject>>() {}.getType());
        }
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);
        if(application!=null && intent!=null)
        {
            String words = intent.getStringExtra("words");
            // A non-empty words extra marks a new score. Missing numeric and boolean extras
            // default to 0 or false, and missing status or seen become null.
            if(words!=null && !words.isEmpty())
            {
                String status = intent.getStringExtra("status");
                String seen = intent.getStringExtra("seen");
                Long id =intent.getLongExtra("id",0);
                Long batch =intent.getLongExtra("batch",0);
                Integer wordIndex =intent.getIntExtra("wordIndex",0);
                Boolean isSavedWords =intent.getBooleanExtra("isSavedWords",false);
                RequestObject obj = new RequestObject();
                obj.setStatus(status);
                obj.setSeen(seen);
                obj.setWords(words);
                obj.setWordIndex(wordIndex);
                obj.setIsSavedWordList(isSavedWords);
                obj.setId(id);
                obj.setBatch(batch);
                // false because this score is not queued yet, so a failed or blocked send appends
                // it to the queue.
                sendStatus(obj,false);
            }
            else
            {

                // A start without words acts as a retry trigger for the oldest queued score.
                if(requestObjects.size()>0)
                {
                    sendStatus(requestObjects.get(0), true);
                }

            }
        }
    }

    private void sendStatus(final RequestObject obj, final boolean isAlreadyInQueue)
    {
        // Sends only when the user is logged in and no other upload is pending. Otherwise a new
        // score is appended to the queue, and a queued one stays where it is.
        if (application.isLoggedIn() && wordStatusIsCurrentlyBeenSent == false) {
            if (application != null) {
                {
                    // Set before the asynchronous call, so calls arriving before the callback see
                    // the service as busy.
                    wordStatusIsCurrentlyBeenSent=true;
                    // Saved-word lists go to uploadSavedWordsScore with words, seen and status;
                    // other cards go to uploadCardScore, which also takes id, batch and wordIndex.
                    if(obj.isSavedWordList()==true)
                    {
                        application.apiService.uploadSavedWordsScore("Basic " + Utils.loadCredentials(getApplicationContext()), obj.getWords(), obj.getSeen(), obj.getStatus(), new Callback<MessageRS>() {
                            @Override
                            public void failure(RetrofitError arg0) {

                                sendResult("uploadSavedWordsScore failed");
                                wordStatusIsCurrentlyBeenSent=false;
                                // A queued item that fails stays at the head; only a fresh one is
                                // appended, so nothing is queued twice.
                                if(isAlreadyInQueue==false)
                                {
                                    requestObjects.add(obj);
                                    saveRequestObjects();
                                }

                            }

                            @Override
                            public void success(MessageRS arg0, Response arg1) {
                                sendResult("uploadSavedWordsScore succeeded");
                                wordStatusIsCurrentlyBeenSent=false;
                                if(isAlreadyInQueue==true)
                                {
                                    // obj is the reference taken from the list by get(0), so
                                    // remove finds that same entry.
                                    requestObjects.remove(obj);
                                    saveRequestObjects();
                                }
                                // After any success, the next queued score is sent, so one working
                                // upload drains the queue item by item.
                                if(requestObjects.size()>0)
                                {
                                    sendStatus(requestObjects.get(0),true);
                                }


                            }
                        });
                    }
                    else
                    {
                        // Queue handling matches the saved-word branch; only the endpoint and its
                        // arguments differ.
                        application.apiService.uploadCardScore("Basic " + Utils.loadCredentials(getApplicationContext()), obj.getId(), obj.getWords(), obj.getSeen(), obj.getStatus(),obj.getBatch(),obj.getWordIndex(), new Callback<MessageRS>() {
                            @Override
                            public void failure(RetrofitError arg0) {

                                sendResult("uploadSavedWordsScore failed");
                                wordStatusIsCurrentlyBeenSent=false;
                                if(isAlreadyInQueue==false)
                                {
                                    requestObjects.add(obj);
                                    saveRequestObjects();
                                }

                            }

                            @Override
                            public void success(MessageRS arg0, Response arg1) {
                                sendResult("uploadSavedWordsScore succeeded");
                                wordStatusIsCurrentlyBeenSent=false;
                                if(isAlreadyInQueue==true)
                                {
                                    requestObjects.remove(obj);
                                    saveRequestObjects();
                                }

                                if(requestObjects.size()>0)
                                {
                                    sendStatus(requestObjects.get(0),true);
                                }
                            }
                        });
                    }

                }
            }
        }
        else if (isAlreadyInQueue == false) {
            // Not logged in or busy: the new score is queued and saved for a later retry.
            requestObjects.add(obj);
            saveRequestObjects();
        }

    }

    /**
     * Sends FLASHCARD_RESULT as a local broadcast with the message as FLASHCARD_MESSAGE. A null
     * message sends the intent without that extra, and nothing is sent before onCreate sets
     * broadcaster.
     */
    public void sendResult(String message)
    {
        if(broadcaster!=null)
        {
        Intent intent = new Intent(FLASHCARD_RESULT);
        if(message != null)
            intent.putExtra(FLASHCARD_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
        }
    }



}
