/*
 * Retrofit declarations for the survey endpoints: one fetches the questions for the user named in
 * a GenericRequest, and the other posts the collected answers. Each returns a future that
 * completes with its own parsed response type.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.GenericRequest;
import ro.calmevan.wistim.services.requests.SendSurveyResultsRequest;
import ro.calmevan.wistim.services.responses.GetSurveyQuestionsResponse;
import ro.calmevan.wistim.services.responses.SendSurveyResultsResponse;

public interface SurveyCovidService {
    @POST("api/covid-quest/get-questions")
    CompletableFuture<GetSurveyQuestionsResponse> getSurvey(@Body GenericRequest request);
    @POST("api/covid-quest/send-answers")
    CompletableFuture<SendSurveyResultsResponse> sendSurveyResults(@Body SendSurveyResultsRequest request);
}
