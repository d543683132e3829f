/*
 * Runs a full download sync of the signed-in patient's data from the server into the local data
 * sets. syncAll starts fourteen independent steps at once. Each step makes a network call that
 * returns a future, then writes the response into its data set on AsyncTask.SERIAL_EXECUTOR, so
 * all data-set writes run one at a time in submission order. A handler on each step records a
 * SyncStepResult, marked required or optional, in a shared synchronized list. The returned future
 * completes once every step and every handler has finished, with a SyncResult that pairs the
 * combined step future with that list.
 */
package ro.calmevan.wistim;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import java9.util.concurrent.CompletableFuture;
import java9.util.function.Function;

import okhttp3.ResponseBody;

import ro.calmevan.wistim.data_model.Profile;
import ro.calmevan.wistim.data_model.Subscription;
import ro.calmevan.wistim.data_sets.CategoryFileCountDS;
import ro.calmevan.wistim.data_sets.ChatCategoriesDS;
import ro.calmevan.wistim.data_sets.ChatDS;
import ro.calmevan.wistim.data_sets.DoctorsDS;
import ro.calmevan.wistim.data_sets.LabTestDS;
import ro.calmevan.wistim.data_sets.MedicalCenterDS;
import ro.calmevan.wistim.data_sets.MedicamentCategoryDS;
import ro.calmevan.wistim.data_sets.MedicamentV3DS;
import ro.calmevan.wistim.data_sets.MessageDS;
import ro.calmevan.wistim.data_sets.PeriodDS;
import ro.calmevan.wistim.data_sets.ProfileDS;
import ro.calmevan.wistim.data_sets.RendezVousDS;
import ro.calmevan.wistim.data_sets.StimulationsDS;
import ro.calmevan.wistim.data_sets.SubscriptionDS;
import ro.calmevan.wistim.locale.Language;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.ChatsService;
import ro.calmevan.wistim.services.DoctorsService;
import ro.calmevan.wistim.services.FileListService;
import ro.calmevan.wistim.services.GetProfilePhotoService;
import ro.calmevan.wistim.services.GetProfileService;
import ro.calmevan.wistim.services.HasDoctorService;
import ro.calmevan.wistim.services.LabTestService;
import ro.calmevan.wistim.services.MedicalCentersService;
import ro.calmevan.wistim.services.MedicamentsCategoriesService;
import ro.calmevan.wistim.services.MessagesService;
import ro.calmevan.wistim.services.PeriodsSyncDownService;
import ro.calmevan.wistim.services.RendezVousService;
import ro.calmevan.wistim.services.StimulationsService;
import ro.calmevan.wistim.services.SubscriptionService;
import ro.calmevan.wistim.services.TreatmentService;
import ro.calmevan.wistim.services.UpdateVitalDataService;
import ro.calmevan.wistim.services.requests.ChatsListRequest;
import ro.calmevan.wistim.services.requests.DoctorsRequest;
import ro.calmevan.wistim.services.requests.GenericRequest;
import ro.calmevan.wistim.services.requests.GetProfilePhotoRequest;
import ro.calmevan.wistim.services.requests.TreatmentRequestV3;
import ro.calmevan.wistim.services.requests.UpdateVitalDataRequest;
import ro.calmevan.wistim.services.responses.HasDoctorResponse;
import ro.calmevan.wistim.services.responses.ProfileResponse;
import ro.calmevan.wistim.services.responses.VitalDataResponse;
import ro.calmevan.wistim.utils.Paths;
import ro.calmevan.wistim.utils.Utils;

/**
 * Every member is static and the class holds no state, so each syncAll call builds its own result
 * list and futures, and calls can overlap.
 */
public class SyncronizationManager {
    private static final String TAG = "SyncronizationManager";

    /**
     * Reads the profile id and token from the app-wide connection on the calling thread, then
     * delegates, so the connection must already hold them.
     */
    public static CompletableFuture<SyncResult> syncAll(Context context) {

        final long profileId = WistimApp.connection.getId();
        return syncAll(context, WistimApp.connection.getToken(), profileId);
    }

    /**
     * Starts every step before any completes, so the steps run concurrently and finish in any
     * order. Only "doctors", "medicamentsCategories", "profile" and "medicalCenters" are recorded
     * as required; every other step is optional. A failed step never fails the returned future;
     * the failure shows only in the SyncResult.
     */
    public static CompletableFuture<SyncResult> syncAll(Context context, final String token, long profileId) {

        // Completed only by the final whenComplete and only with complete, never exceptionally, so
        // callers always receive a SyncResult.
        CompletableFuture<SyncResult> syncAllResult = new CompletableFuture<>();

        // Shared by every step that takes a GenericRequest. The doctors, messages, chats list and
        // chat categories steps build their own requests from the token instead.
        GenericRequest requestModel = new GenericRequest(token);

        // The capacity is only a hint and the list grows past it; fourteen steps report into it.
        // Each handler appends from whichever thread completes its future, and add is
        // synchronized, so concurrent adds do not interleave.
        ArrayList<SyncStepResult> results = new ArrayList<SyncStepResult>(11) {
            @Override
            public synchronized boolean add(SyncStepResult stepResult) {
                return super.add(stepResult);
            }
        };

        // Doctors is a required step: a failure here makes isAnyRequiredSyncTasksFailed return
        // true.
        CompletableFuture<Void> syncDoctors = syncDoctors(token);
        // The thenAccept/exceptionally chain is a side branch; the result is delivered only after
        // these chains have also finished, so every result entry is added before that.
        CompletableFuture<Void> doctorsRecorded = syncDoctors.thenAccept(__ -> {
                    results.add(new SyncStepResult("doctors", true));
                    Log.i(TAG, "doctors sync completed");
                })
                .exceptionally(t -> {
                    results.add(new SyncStepResult("doctors", t, true));
                    return null;
                });

        CompletableFuture<Void> syncMedicamentsCategories = syncMedicamentsCategories(requestModel);
        CompletableFuture<Void> medicamentsCategoriesRecorded = syncMedicamentsCategories.thenAccept(__ -> {
                    results.add(new SyncStepResult("medicamentsCategories", true));
                    Log.i(TAG, "medicaments categories sync completed");
                })
                .exceptionally(t -> {
                    results.add(new SyncStepResult("medicamentsCategories", t, true));
                    return null;
                });


        // This step can only be recorded as successful. The method ends in exceptionally, which
        // logs any failure and completes normally, so the "profile" failure branch below never
        // receives a throwable from it.
        CompletableFuture<Void> syncProfile = syncProfileAndCheckIfPatientHasDoctor(context, requestModel, token, profileId);
        CompletableFuture<Void> profileRecorded = syncProfile.thenAccept(__ -> {
                results.add(new SyncStepResult("profile", true));
                Log.i(TAG, "profile sync completed");
            })
            .exceptionally(t -> {
                results.add(new SyncStepResult("profile", t, true));
                return null;
            });


        // Periods and every later step except medical centers pass false, so their failures are
        // logged but never count as required failures.
        CompletableFuture<Void> syncPeriods = syncPeriods( requestModel);
        CompletableFuture<Void> periodsRecorded = syncPeriods.thenAccept(__ -> {
            results.add(new SyncStepResult("periods", false));
            Log.i(TAG, "periods sync completed");
        })
                .exceptionally(t -> {
                    results.add(new SyncStepResult("periods", t, false));
                    return null;
                });

        CompletableFuture<Void> syncStimulations = syncStimulations(requestModel);
        CompletableFuture<Void> stimulationsRecorded = syncStimulations.thenAccept(__ -> {
                    results.add(new SyncStepResult("stimulations", false));
                    Log.i(TAG, "stimulations sync completed");
                })
                .exceptionally(t -> {
                    results.add(new SyncStepResult("stimulations", t, false));
                    return null;
                });


        CompletableFuture<Void> syncLabTests = syncLabTests(requestModel);
        CompletableFuture<Void> labTestsRecorded = syncLabTests.thenAccept(__ -> {
                    results.add(new SyncStepResult("labTests", false));
                    Log.i(TAG, "lab tests sync completed");
                })
                .exceptionally(t -> {
                    results.add(new SyncStepResult("labTests", t, false));
                    return null;
                });

        CompletableFuture<Void> syncRendezVous = syncRendezVous(requestModel);
        CompletableFuture<Void> rendezVousRecorded = syncRendezVous.thenAccept(__ -> {
                    results.add(new SyncStepResult("rendezVous", false));
                    Log.i(TAG, "rendez vous sync completed");
                })
                .exceptionally(t -> {
                    results.add(new SyncStepResult("rendezVous", t, false));
                    return null;
                });

        // Messages takes the raw token because syncMessages builds its own request, which carries
        // the last message date.
        CompletableFuture<Void> syncMessages = syncMessages(token);
        CompletableFuture<Void> messagesRecorded = syncMessages.thenAccept(__ -> {
                     results.add(new SyncStepResult("messages", false));
                    Log.i(TAG, "messages sync completed");
                })
                .exceptionally(t -> {
                    results.add(new SyncStepResult("messages", t, false));
                    return null;
                });

        CompletableFuture<Void> syncMedicalCenters = syncMedicalCenters(requestModel);
        CompletableFuture<Void> medicalCentersRecorded = syncMedicalCenters.thenAccept(__ -> {
                    results.add(new SyncStepResult("medicalCenters", true));
                    Log.i(TAG, "medical centers sync completed");
                })
                .exceptionally(t -> {
                    results.add(new SyncStepResult("medicalCenters", t, true));
                    return null;
                });

        CompletableFuture<Void> syncSubscription = syncSubscription(requestModel);
        CompletableFuture<Void> subscriptionRecorded = syncSubscription.thenAccept(__ -> {
                    results.add(new SyncStepResult("subscription", false));
                    Log.i(TAG, "subscription sync completed");
                })
                .exceptionally(t -> {
                    results.add(new SyncStepResult("subscription", t, false));
                    return null;
                });

        CompletableFuture<Void> syncCategoryFileCounts = syncCategoryFileCounts(requestModel);
        CompletableFuture<Void> categoryFileCountsRecorded = syncCategoryFileCounts.thenAccept(__ -> {
                    results.add(new SyncStepResult("categoryFileCounts", false));
                    Log.i(TAG, "categoryFileCounts sync completed");
                })
                .exceptionally(t -> {
                    results.add(new SyncStepResult("categoryFileCounts", t, false));
                    return null;
                });


        // Chats list, treatments and chat categories hand an empty list to their data set's
        // synchronize on failure. That task is submitted to the serial executor but not awaited,
        // so it may still be pending when the SyncResult is delivered.
        CompletableFuture<Void> syncChatsList = syncChatsList(token);
        CompletableFuture<Void> chatsListRecorded = syncChatsList.thenAccept(__ -> {
                    results.add(new SyncStepResult("chatlist", false));
                    Log.i(TAG, "chats list sync completed");
                })
                .exceptionally(t -> {
                    // On failure the locally stored chats are cleared
                    CompletableFuture.runAsync(() -> {
                            ChatDS.getInstance().synchronize(new ArrayList<>());
                        }, AsyncTask.SERIAL_EXECUTOR);
                        results.add(new SyncStepResult("chats list", t, false));
                    return null;
                });


        // The language code comes from the stored preference, or from the device locale's language
        // when no preference is saved.
        Language selectedLanguage = Language.fromCode(context
                .getSharedPreferences("com.wistim.App.Language.Preferences",
                        Context.MODE_PRIVATE)
                .getString("com.wistim.Selected.Language",
                Locale.getDefault().getLanguage()));

        // fromCode returns null for a code it does not know, so an unrecognised stored or device
        // code falls back to English rather than failing the request.
        if(selectedLanguage == null)
            selectedLanguage = Language.ENGLISH;

        // Treatments is the only step whose request carries the language code in addition to the
        // token.
        TreatmentRequestV3 treatmentRequestV3 = new TreatmentRequestV3(token, selectedLanguage.getCode());
        CompletableFuture<Void> syncTreatments = syncTreatmentsV3(treatmentRequestV3);
        CompletableFuture<Void> treatmentsRecorded = syncTreatments.thenAccept(__ -> {
                    results.add(new SyncStepResult("treatment v3 list", false));
                    Log.i(TAG, "chats list sync completed");
                })
                .exceptionally(t -> {
                    // Hands an empty treatment list to MedicamentV3DS on failure, and does not
                    // wait for that write before recording the step.
                    CompletableFuture.runAsync(() -> {
                        MedicamentV3DS.getInstance().synchronize(new ArrayList<>());
                    }, AsyncTask.SERIAL_EXECUTOR);
                    results.add(new SyncStepResult("treatment v3 list", t, false));
                    return null;
                });


        CompletableFuture<Void> syncCategories = syncCategories(token);
        CompletableFuture<Void> categoriesRecorded = syncCategories.thenAccept(__ -> {
                    results.add(new SyncStepResult("chat categories list", false));
                    Log.i(TAG, "chats list sync completed");
                })
                .exceptionally(t -> {
                    // Hands an empty list to ChatCategoriesDS on failure; as with treatments, the
                    // write is not awaited.
                    CompletableFuture.runAsync(() -> {
                        ChatCategoriesDS.getInstance().synchronize(new ArrayList<>());
                    }, AsyncTask.SERIAL_EXECUTOR);
                    results.add(new SyncStepResult("chat categories list", t, false));
                    return null;
                });

        // Combines only the raw step futures. It completes exceptionally if any step failed, which
        // callers can inspect through getAllSyncTasks.
        CompletableFuture<Void> allSyncTasks = CompletableFuture.allOf(syncSubscription, syncMedicalCenters,
                syncMessages, syncRendezVous, syncLabTests, syncStimulations, syncPeriods,
                syncProfile, syncMedicamentsCategories, syncDoctors, syncCategoryFileCounts, syncChatsList, syncCategories,
                syncTreatments);
        // Also waits on every recording handler, so all fourteen entries are in the list before
        // the result is built. Each handler ends in exceptionally and so completes normally, and
        // whenComplete runs whether or not allSyncTasks failed.
        CompletableFuture.allOf(allSyncTasks, doctorsRecorded, medicamentsCategoriesRecorded, profileRecorded,
                periodsRecorded, stimulationsRecorded, labTestsRecorded, rendezVousRecorded, messagesRecorded,
                medicalCentersRecorded, subscriptionRecorded, categoryFileCountsRecorded, chatsListRecorded,
                treatmentsRecorded, categoriesRecorded)
                .whenComplete((v, t) -> syncAllResult.complete(new SyncResult(allSyncTasks, results)));

        // Returned before any step has finished, so callers must chain on it rather than read the
        // data sets right away.
        return syncAllResult;
    }

    /**
     * Bridges the service future into a separate future so that both a failed request and a failed
     * data-set write reach the caller as an exceptional completion.
     */
    public static CompletableFuture<Void> syncSubscription(GenericRequest requestModel) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        RetrofitClient.getClient().create(SubscriptionService.class).getSubscription(requestModel)
                .thenAccept(response -> {
                    CompletableFuture.runAsync(() -> {
                                // A null response skips the write and still completes the future
                                // normally, so an empty body counts as success.
                                if (response != null) {
                                    List<Subscription> subscriptions = response.getSubscriptions();
                                    // A missing subscriptions list is replaced by an empty one
                                    // before it is handed to synchronize.
                                    if (subscriptions == null) {
                                        subscriptions = new ArrayList<>();
                                    }
                                    // Runs on the serial executor, so it never overlaps another
                                    // data set's synchronize that was started from this class.
                                    SubscriptionDS.getInstance().synchronize(subscriptions);
                                }
                            }, AsyncTask.SERIAL_EXECUTOR)
                            .thenAccept(future::complete)
                            .exceptionally(t -> {
                                future.completeExceptionally(t);
                                return null;
                            });
                })
                .exceptionally(t -> {
                    future.completeExceptionally(t);
                    return null;
                });
        return future;
    }

    /**
     * A null response makes response.getCenters() throw inside the executor task, so the returned
     * future completes exceptionally and this required step is recorded as failed.
     */
    public static CompletableFuture<Void> syncMedicalCenters(GenericRequest requestModel){

        return RetrofitClient.getClient()
                .create(MedicalCentersService.class)
                .getCenters(requestModel)
                .thenCompose(response -> {
                    return CompletableFuture.runAsync(() -> MedicalCenterDS.getInstance().synchronize(response.getCenters()), AsyncTask.SERIAL_EXECUTOR);
                })
                .thenAccept(__ -> {});

    }

    /**
     * The second request argument is read from MessageDS on the calling thread when the request is
     * built, before any other step's write can run. A null response skips the write and counts as
     * success.
     */
    public static CompletableFuture<Void> syncMessages(String token){
        return RetrofitClient.getClient()
                .create(MessagesService.class)
                .getMessages(new GenericRequest(token, MessageDS.getInstance().getStringLastMessageDate()))
                .thenCompose(response -> {
                    return CompletableFuture.runAsync(() -> {
                        if (response != null)
                            MessageDS.getInstance().synchronize(response.getMessages());
                    }, AsyncTask.SERIAL_EXECUTOR);
                });
    }

    /**
     * Same pattern as the other list steps: a null response skips the write, and any failure in
     * the call or in synchronize fails the returned future.
     */
    public static CompletableFuture<Void> syncRendezVous(GenericRequest requestModel){
        return RetrofitClient.getClient()
                .create(RendezVousService.class)
                .getRendezVous(requestModel)
                .thenCompose(response -> {
                    return CompletableFuture.runAsync(() -> {
                        if (response != null)
                            RendezVousDS.getInstance().synchronize(response.getRendezVous());
                    }, AsyncTask.SERIAL_EXECUTOR);
                });
    }

    /**
     * A null lab test response is treated as nothing to store, and the step is still reported as
     * successful.
     */
    public static CompletableFuture<Void> syncLabTests(GenericRequest requestModel){
        return RetrofitClient.getClient()
                .create(LabTestService.class)
                .getLabTests(requestModel)
                .thenCompose(response -> {
                    return CompletableFuture.runAsync(() -> {
                        if (response != null)
                            LabTestDS.getInstance().synchronize(response.getLabTests());
                    }, AsyncTask.SERIAL_EXECUTOR);
                });
    }

    /**
     * Stimulations follow the same null-tolerant pattern, and their list is read through
     * getStimulationList.
     */
    public static CompletableFuture<Void> syncStimulations(GenericRequest requestModel) {
        return RetrofitClient.getClient()
                .create(StimulationsService.class)
                .getStimulations(requestModel)
                .thenCompose(response -> {
                    return CompletableFuture.runAsync(() -> {
                        if (response != null)
                            StimulationsDS.getInstance().synchronize(response.getStimulationList());
                    }, AsyncTask.SERIAL_EXECUTOR);
                });
    }

    /**
     * Uses the periods download service. A null response leaves PeriodDS untouched.
     */
    public static CompletableFuture<Void> syncPeriods(GenericRequest requestModel) {
        return RetrofitClient.getClient()
                .create(PeriodsSyncDownService.class)
                .periodSyncDown(requestModel)
                .thenCompose(response -> {
                    return CompletableFuture.runAsync(() -> {
                        if (response != null)
                            PeriodDS.getInstance().synchronize(response.getPeriods());
                    }, AsyncTask.SERIAL_EXECUTOR);
                });
    }

    /**
     * Reuses the local record for profileId when one exists, so the server response is applied
     * onto it, and otherwise starts from an empty Profile. The profile request fails the result;
     * the vital-data request only degrades it. After the profile is stored, both profile photos
     * are downloaded, and a photo failure also fails the returned future.
     */
    public static CompletableFuture<Void> syncProfile(Context context, String token, long profileId) {
        GenericRequest requestModel = new GenericRequest(token);

        // Read on the calling thread before any request is sent.
        Profile profile = ProfileDS.getInstance().findById(profileId);

        if(profile == null)
            profile = new Profile();

        AtomicReference<Profile> profileToSave = new AtomicReference<>(profile);

        GetProfileService service = RetrofitClient.getClient().create(GetProfileService.class);
        // Both requests are started together so that they run in parallel.
        CompletableFuture<ProfileResponse> getProfileResponse = service.getProfile(requestModel);
        CompletableFuture<VitalDataResponse> getVitalDataResponse = service.getVitalData(requestModel);

        CompletableFuture<Void> resultSync = new CompletableFuture<>();

        // allOf completes only after both requests have finished, so getNow below always returns
        // the real result and never its default. If either request failed, t holds that failure.
        CompletableFuture.allOf(getProfileResponse, getVitalDataResponse).whenComplete((__, t) -> {

            // A failed profile request fails the whole sync with the combined failure t, and
            // nothing is written.
            if(getProfileResponse.isCompletedExceptionally()) {
               resultSync.completeExceptionally(t);
               return;
            }

            // The response may still be null even though the request succeeded, and that case is
            // turned into a NullPointerException failure.
            ProfileResponse profileResponse = getProfileResponse.getNow(new ProfileResponse());
            if(profileResponse == null) {
                resultSync.completeExceptionally(new NullPointerException("profile response is null"));
                return;
            }

            VitalDataResponse vitalDataResponse;
            // A failed vital-data request is only logged. An empty VitalDataResponse is used
            // instead, so the profile is still saved without vital data.
            if(getVitalDataResponse.isCompletedExceptionally()) {
                Log.e(TAG, t.getMessage());
                vitalDataResponse = new VitalDataResponse();
            }
            else {
                vitalDataResponse = getVitalDataResponse.getNow(new VitalDataResponse());
                if (vitalDataResponse == null) {
                    vitalDataResponse = new VitalDataResponse();
                }
            }

            Profile profileData = profileToSave.get();

            if(profileData != null) {
                profileData.fillProfileInfoFromServerResponse(profileResponse.getPatient(), vitalDataResponse.getVitalData());
                // The id is set after filling so that a fresh Profile, which has no id yet, is
                // saved under profileId.
                profileData.setId(profileId);

                // resultSync completes only after the write has finished on the serial executor,
                // so photo downloads start after the profile is stored.
                CompletableFuture.runAsync(() -> {
                    ProfileDS.getInstance().synchronizeProfile(profileData);
                }, AsyncTask.SERIAL_EXECUTOR).thenAccept(__1 -> resultSync.complete(null));
            }
            else {
                resultSync.complete(null);
            }
        });

        // The photo requests are created only when resultSync completes, so they are never sent if
        // the profile step fails.
        return resultSync.thenCompose(__ -> CompletableFuture
                    .allOf(getProfilePhotos(context, token, profileId))
                );
    }

    /**
     * Repeats syncProfile's fetch-merge-store sequence, then runs the photo download and both
     * doctor checks in parallel. The doctor-check updates therefore act on a profile that has
     * already been saved. The final exceptionally logs any failure and completes normally, so this
     * future never reports failure to syncAll.
     */
    public static CompletableFuture<Void> syncProfileAndCheckIfPatientHasDoctor(Context context, GenericRequest requestModel, String token, long profileId) {
        Profile profile = ProfileDS.getInstance().findById(profileId);

        if(profile == null)
            profile = new Profile();

        AtomicReference<Profile> profileToSave = new AtomicReference<>(profile);

        GetProfileService service = RetrofitClient.getClient().create(GetProfileService.class);
        CompletableFuture<ProfileResponse> getProfileResponse = service.getProfile(requestModel);
        CompletableFuture<VitalDataResponse> getVitalDataResponse = service.getVitalData(requestModel);

        CompletableFuture<Void> resultSync = new CompletableFuture<>();

        CompletableFuture.allOf(getProfileResponse, getVitalDataResponse).whenComplete((__, t) -> {

            // Unlike syncProfile, the profile failure is also logged here before it is propagated.
            if(getProfileResponse.isCompletedExceptionally()) {
                Log.e(TAG, t.getMessage());
                resultSync.completeExceptionally(t);
                return;
            }

            ProfileResponse profileResponse = getProfileResponse.getNow(new ProfileResponse());
            if(profileResponse == null) {
                resultSync.completeExceptionally(new NullPointerException("profile response is null"));
                return;
            }

            VitalDataResponse vitalDataResponse;
            if(getVitalDataResponse.isCompletedExceptionally()) {
                Log.e(TAG, t.getMessage());
                vitalDataResponse = new VitalDataResponse();
            }
            else {
                vitalDataResponse = getVitalDataResponse.getNow(new VitalDataResponse());
                if (vitalDataResponse == null) {
                    vitalDataResponse = new VitalDataResponse();
                }
            }

            Profile profileData = profileToSave.get();

            if(profileData != null) {
                profileData.fillProfileInfoFromServerResponse(profileResponse.getPatient(), vitalDataResponse.getVitalData());
                profileData.setId(profileId);

                // Stores the merged profile on the serial executor, ordered after any data-set
                // writes already queued by the other steps.
                CompletableFuture.runAsync(() -> ProfileDS.getInstance().synchronizeProfile(profileData), AsyncTask.SERIAL_EXECUTOR)
                        .thenAccept(__1 -> resultSync.complete(null));
            }
            else {
                resultSync.complete(null);
            }
        });

             // All three follow-up futures are created only after the profile write completes. The
             // two doctor checks swallow their own errors, so only a photo failure reaches the
             // exceptionally below.
             return resultSync
                .thenCompose(__ -> CompletableFuture
                        .allOf(getProfilePhotos(context, token, profileId), seeIfPatientHasDoctorInPendingApproval(requestModel, profileId), seeIfPatientHasDoctor(requestModel, token, profileId))
                )
            .exceptionally(t -> {
                // Turns every failure into normal completion, so syncAll records "profile" as
                // successful even when the profile request failed.
                Log.e(TAG, t.getMessage());
                        return null;
                });
    }

    /**
     * Stores the doctor id and pending center id from the response for profileId. A null response
     * changes nothing, and any failure is logged and swallowed.
     */
    public static CompletableFuture<Void> seeIfPatientHasDoctorInPendingApproval(GenericRequest requestModel, long profileId) {
        return RetrofitClient.getClient()
                .create(HasDoctorService.class)
                .hasPendingDoctor(requestModel)
                .thenCompose(response -> {
                    if(response != null) {
                        // Both ids are copied to locals on the completing thread before the write
                        // is queued on the serial executor.
                        final long doctorPendingId = response.getDoctorId();
                        final long medicalCenterPendingId = response.getPendingCenterId();

                        return CompletableFuture.runAsync(() -> {
                           ProfileDS.getInstance().updatePendingDoctorId(profileId, doctorPendingId);
                           ProfileDS.getInstance().updatePendingCenterId(profileId, medicalCenterPendingId);
                        }, AsyncTask.SERIAL_EXECUTOR);
                    }

                    // Returned only when the response is null, making the step a no-op.
                    return CompletableFuture.completedFuture(null);
                })
                .exceptionally(t -> {
                    Log.e(TAG, t.getMessage());
                    return null;
                });
    }

    /**
     * Updates the stored doctor and center ids from the server. When the doctor id changes, it
     * re-sends the stored profile's vital data. The two AtomicReferences carry the new and
     * previous ids from the first stage to the second. Every failure, including a failed
     * vital-data upload, is logged and swallowed.
     */
    public static CompletableFuture<Void> seeIfPatientHasDoctor(GenericRequest requestModel, String token, long profileId) {
         CompletableFuture<HasDoctorResponse> hasDoctorFuture = RetrofitClient.getClient()
                .create(HasDoctorService.class)
                .hasDoctor(requestModel);

        // Stays null when the response is null, and the second stage uses that to skip the
        // comparison.
        AtomicReference<Long> nullableNewDoctorId = new AtomicReference<>();
        AtomicReference<Long> nullableOldDoctorId = new AtomicReference<>();

         return hasDoctorFuture
                 .thenCompose(new Function<HasDoctorResponse, CompletableFuture<Void>>() {
                     @Override
                     public CompletableFuture<Void> apply(HasDoctorResponse response) {
                         if (response == null) {
                             return CompletableFuture.completedFuture(null);
                         }

                         final long nullableNewDoctorPendingId = response.getDoctorId();
                         final long nullableNewCenterId = response.getSelectedCenterId();

                         // The new id is boxed from a long, so it is non-null whenever a response
                         // arrived.
                         nullableNewDoctorId.set(nullableNewDoctorPendingId);
                         // The previous id is read before the update task is queued, so the
                         // comparison sees the value stored before this sync.
                         nullableOldDoctorId.set(ProfileDS.getInstance().getDoctorId(profileId));

                         return CompletableFuture.runAsync(() -> {
                             ProfileDS.getInstance().updateDoctorId(profileId, nullableNewDoctorPendingId);
                             ProfileDS.getInstance().updateCenterId(profileId, nullableNewCenterId);
                         }, AsyncTask.SERIAL_EXECUTOR);
                     }
                 })
                 .thenCompose(new Function<Void, CompletableFuture<Void>>() {
                     @Override
                     public CompletableFuture<Void> apply(Void __) {
                         if (nullableNewDoctorId.get() == null) {
                             return CompletableFuture.completedFuture(null);
                         }

                         // A missing previous id counts as 0. For example, with no stored id and a
                         // server id of 7, 7 != 0, so the vital data is sent. With 7 stored and 7
                         // returned, nothing is sent.
                         final long newDoctorId = nullableNewDoctorId.get();
                         long oldDoctorId = 0;

                         if (nullableOldDoctorId.get() != null) {
                             oldDoctorId = nullableOldDoctorId.get();
                         }

                         // The doctor changed, so the vital data is sent again
                         if (newDoctorId != oldDoctorId) {
                             // Re-reads the profile after the id update has been written, so the
                             // upload carries the new doctor and center ids.
                             Profile profile = ProfileDS.getInstance().findById(profileId);

                             if (profile != null) {
                                 return updateVitalData(token, profile);
                             }

                             return CompletableFuture.completedFuture(null);
                         }

                         return CompletableFuture.completedFuture(null);
                     }
                 })
                 .exceptionally(new Function<Throwable, Void>() {
                     @Override
                     public Void apply(Throwable t) {
                         // Catches failures from both stages, including the vital-data upload, so
                         // the profile flow never fails because of this check.
                         Log.e(TAG, t.getMessage());
                         return null;
                     }
                 });
    }

    /**
     * Sends the whole profile with the token and discards the response body, so only success or
     * failure reaches the caller.
     */
    public static CompletableFuture<Void> updateVitalData(String token, Profile profile) {
        return RetrofitClient.getClient()
                .create(UpdateVitalDataService.class)
                .updateVitalData(new UpdateVitalDataRequest(token, profile))
                .thenAccept(__ -> {});
    }

    /**
     * Downloads two profile photos in parallel; the only difference between the requests is the
     * boolean flag. Each body is written to its own path under profileId. The returned future
     * fails if either download or either file write fails.
     */
    public static CompletableFuture<Void> getProfilePhotos(Context context, String token, long profileId) {
        GetProfilePhotoService service = RetrofitClient.getClient().create(GetProfilePhotoService.class);
        // The false and true flags select the two photo requests, whose bodies are saved to the
        // patient and conjoint paths below.
        GetProfilePhotoRequest requestPhotoPatient = new GetProfilePhotoRequest(token, false);
        GetProfilePhotoRequest requestPhotoConjoint = new GetProfilePhotoRequest(token, true);

        CompletableFuture<ResponseBody> patientPhoto = service.getProfilePhoto(requestPhotoPatient);
        CompletableFuture<ResponseBody> conjointPhoto = service.getProfilePhoto(requestPhotoConjoint);

        // The file write runs on whichever thread completes the response future, not on the serial
        // executor.
        CompletableFuture<Void> patientPhotoTask = patientPhoto.
                thenAccept(value -> Utils.saveStreamToFile(value.byteStream(), Paths.getProfilePhotoPatient(context, profileId)));
        CompletableFuture<Void> conjointPhotoTask = conjointPhoto.
                thenAccept(value -> Utils.saveStreamToFile(value.byteStream(), Paths.getProfilePhotoConjoint(context, profileId)));

        // Waits for both writes, so a caller chaining on this future sees both files or a failure.
        return CompletableFuture.allOf(
               patientPhotoTask, conjointPhotoTask
        );
    }

    /**
     * A null treatment response skips the write and counts as success. On failure, syncAll hands
     * MedicamentV3DS an empty list.
     */
    public static CompletableFuture<Void> syncTreatmentsV3(TreatmentRequestV3 requestModel){
          return RetrofitClient.getClient()
                    .create(TreatmentService.class)
                    .getTreatmentV3(requestModel)
                    .thenCompose(treatmentResponse -> {
                        return CompletableFuture.runAsync(() -> {
                            if (treatmentResponse != null)
                                MedicamentV3DS.getInstance().synchronize(treatmentResponse.getTreatmentList());
                        }, AsyncTask.SERIAL_EXECUTOR);
                    });

    }

    /**
     * Required step with no null check: a null response throws inside the executor task and fails
     * the step.
     */
    public static CompletableFuture<Void> syncMedicamentsCategories(GenericRequest requestModel) {
        return RetrofitClient.getClient()
                .create(MedicamentsCategoriesService.class)
                .getMedicamentsCategory(requestModel)
                .thenCompose(response -> {
                    return CompletableFuture.runAsync(() -> MedicamentCategoryDS.getInstance().synchronize(response.getCategoryList()), AsyncTask.SERIAL_EXECUTOR);
                });
    }

    /**
     * The doctors request carries the token and an empty second argument. A null response fails
     * this required step.
     */
    public static CompletableFuture<Void> syncDoctors(String token) {
        return RetrofitClient.getClient()
                .create(DoctorsService.class)
                .getDoctors(new DoctorsRequest(token, ""))
                .thenCompose(response -> {
                    return CompletableFuture.runAsync(() -> DoctorsDS.getInstance().synchronize(response.getDoctors()), AsyncTask.SERIAL_EXECUTOR);
                });
    }

    /**
     * Reads the count list straight from the response field. A null response fails the step, which
     * syncAll treats as optional.
     */
    public static CompletableFuture<Void> syncCategoryFileCounts(GenericRequest requestModel){
        return  RetrofitClient.getClient()
                .create(FileListService.class)
                .getNewFilesCount(requestModel)
                .thenCompose(response -> {
                    return CompletableFuture.runAsync(() -> CategoryFileCountDS.getInstance().synchronize(response.categoryFileCountList), AsyncTask.SERIAL_EXECUTOR);
                });
    }

    /**
     * The chats request is built with only the token. A null response throws inside the task,
     * which triggers syncAll's empty-list handler.
     */
    public static CompletableFuture<Void> syncChatsList(String token) {
        ChatsListRequest chatsListRequest = new ChatsListRequest.Builder(token).build();
        return  RetrofitClient.getClient()
                .create(ChatsService.class)
                .getChatsList(chatsListRequest)
                .thenCompose(response -> {
                    return CompletableFuture.runAsync(() -> {
                        ChatDS.getInstance().synchronize(response.getChatsList());
                    }, AsyncTask.SERIAL_EXECUTOR);
                });
    }

    /**
     * Builds its own GenericRequest from the token. A null response fails the step and leads to
     * ChatCategoriesDS receiving an empty list.
     */
    public static CompletableFuture<Void> syncCategories(String token) {

        GenericRequest requestModel = new GenericRequest(token);

        return  RetrofitClient.getClient()
                .create(ChatsService.class)
                .getCategoriesList(requestModel)
                .thenCompose(response -> {
                    return CompletableFuture.runAsync(() -> {
                        ChatCategoriesDS.getInstance().synchronize(response.getCategoriesList());
                    }, AsyncTask.SERIAL_EXECUTOR);
                });
    }

    /**
     * Delivered by syncAll after every step has recorded its outcome, so steps holds all fourteen
     * entries when the caller receives it.
     */
    public static class SyncResult {
        /**
         * Completes exceptionally if any of the fourteen step futures failed, including optional
         * ones.
         */
        private CompletableFuture<Void> allSyncTasks;
        /**
         * The same synchronized list the handlers appended to, so its order follows completion
         * order, not start order.
         */
        private ArrayList<SyncStepResult> steps;

        public SyncResult(CompletableFuture<Void> allSyncTasks, ArrayList<SyncStepResult> steps) {
            this.allSyncTasks = allSyncTasks;
            this.steps = steps;
        }

        public CompletableFuture<Void> getAllSyncTasks() {
            return allSyncTasks;
        }

        /**
         * Returns true only if a step marked required carries a throwable. For example, a failed
         * "periods" alone gives false, while a failed "doctors" gives true.
         */
        public boolean isAnyRequiredSyncTasksFailed() {
            for(SyncStepResult stepResult : steps) {
                if(stepResult.isRequired && stepResult.isCompletedExceptionally())
                    return true;
            }

            return false;
        }

        /**
         * Logs each required failure with its step tag and throwable. Optional failures are not
         * logged here.
         */
        public void printRequiredFailedStepsLog() {
            for(SyncStepResult stepResult : steps) {
                if(stepResult.isRequired && stepResult.isCompletedExceptionally())
                    Log.e(TAG, "SYNC FAILED: "+stepResult.tag, stepResult.throwable);
            }
        }
    }

    /**
     * The outcome of one step. A null throwable means success, and isRequired decides whether a
     * failure counts in SyncResult's checks.
     */
    static class SyncStepResult {
        String tag;
        Throwable throwable;
        boolean isRequired;

        boolean isCompletedSuccessfully() {
            return throwable == null;
        }

        boolean isCompletedExceptionally() {
            return throwable != null;
        }

        /**
         * Success constructor: throwable stays null, so isCompletedSuccessfully returns true.
         */
        SyncStepResult(String tag, boolean isRequired) {
            this.tag = tag;
            this.isRequired = isRequired;
        }

        /**
         * Failure constructor. Passing a null throwable would make the entry read as a success.
         */
        public SyncStepResult(String tag, Throwable throwable, boolean isRequired) {
            this.tag = tag;
            this.throwable = throwable;
            this.isRequired = isRequired;
        }
    }
}
