/*
 * Holds the state of one test session in three mutable collections: the question responses as
 * downloaded, the questions as domain objects, and answers keyed by a Long id. Getters hand out
 * the live collections and setters replace them outright; the fields start as empty collections,
 * so getters return null only after a setter was given null.
 */
package com.gardemex.jambite.utils;

import com.gardemex.jambite.domain.Question;
import com.gardemex.jambite.messaging.QuestionItemRS;

import java.util.ArrayList;
import java.util.HashMap;

public class TestSummaryWrapper {
		
	ArrayList<QuestionItemRS> downloadedQuestions = new ArrayList<QuestionItemRS>();
	ArrayList<Question> questions = new ArrayList<Question>();
	HashMap<Long, String> answerMap = new HashMap<Long, String>();
	
	
	public ArrayList<QuestionItemRS> getDownloadedQuestions() {
		return downloadedQuestions;
	}
	public void setDownloadedQuestions(
			ArrayList<QuestionItemRS> downloadedQuestions) {
		this.downloadedQuestions = downloadedQuestions;
	}
	public HashMap<Long, String> getAnswerMap() {
		return answerMap;
	}
	public void setAnswerMap(HashMap<Long, String> answerMap) {
		this.answerMap = answerMap;
	}
	public ArrayList<Question> getQuestions() {
		return questions;
	}
	public void setQuestions(ArrayList<Question> questions) {
		this.questions = questions;
	}
	
	
}
