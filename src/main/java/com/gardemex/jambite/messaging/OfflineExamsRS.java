/*
 * Carries the offline exam catalog, a per-exam cost, a flat exam list and the exam types, and
 * turns the flat list into subject groups for display. parseAndGenerateData groups exams by
 * subject id, asks the local database how many questions each exam has, and marks each exam
 * downloaded, enabled and checked from that count.
 */
package com.gardemex.jambite.messaging;

import com.gardemex.jambite.domain.Question;

import java.util.ArrayList;
import java.util.HashMap;

public class OfflineExamsRS {
    private int costPerExam; //this holds cost of 1 exam.
    ArrayList<SubjectItemRS> exams = new ArrayList<>();

    public ArrayList<ExamTypeItemRS> getExamTypes() {
        return examTypes;
    }

    public void setExamTypes(ArrayList<ExamTypeItemRS> examTypes) {
        this.examTypes = examTypes;
    }

    ArrayList<ExamTypeItemRS> examTypes = new ArrayList<>();



    //the parser is to convert the flat structure to the expandable list version required by the UI.
    public ArrayList<OfflineExamData> parseAndGenerateData(RestClient application){
        // A HashMap does the grouping, so the groups come back in no set order, while exams keep
        // their input order inside a group. Example: subject ids 3, 3, 7 give one group of two
        // exams and one of one.
        HashMap<Long, ArrayList<SubjectItemRS>> formattedData = new HashMap<>();

        for (SubjectItemRS exam : this.exams) {
            if(!formattedData.containsKey(exam.getSubjectId())){
                formattedData.put(exam.getSubjectId(), new ArrayList<SubjectItemRS>());
            }
            formattedData.get(exam.getSubjectId()).add(exam);
        }



        ArrayList<OfflineExamData> data = new ArrayList<>();

        for(ArrayList<SubjectItemRS> items : formattedData.values()){
            int totalDownloaded = 0;
            for(SubjectItemRS item : items){
               // The SubjectItemRS objects from this.exams are changed in place; an exam with one
               // or more stored questions counts as downloaded. Example: if the two subject-3
               // exams have 40 and 0 questions, that group's totalDownloaded is 1.
               int count = Question.getQuestionsCountByExam(item.getId(), application.getDbHelper());
                if(count > 0){
                    item.setAlreadyDownloaded(true);
                    totalDownloaded++;
                    item.setOfflineAccessEnabled(true);
                } else {
                    item.setAlreadyDownloaded(false);
                    item.setOfflineAccessEnabled(false);
                }

                // The offline flag was just set from the count, so checked always ends equal to
                // count > 0.
                if(item.getOfflineAccessEnabled()) {
                    item.setChecked(true);
                } else {
                    item.setChecked(false);
                }
            }
            OfflineExamData d= new OfflineExamData();
            // A group's list is created only when its first exam is added, so items is never empty
            // and get(0) safely supplies the subject name.
            d.setName(items.get(0).getSubject());
            d.setExams(items);
            d.setTotalDownloaded(totalDownloaded);
            d.setCollapsed(true);
            data.add(d);

        }


        return data;
    }

    public int getCostPerExam() {
        return costPerExam;
    }

    public void setCostPerExam(int costPerExam) {
        this.costPerExam = costPerExam;
    }

    public ArrayList<SubjectItemRS> getExams() {
        return exams;
    }

    public void setExams(ArrayList<SubjectItemRS> exams) {
        this.exams = exams;
    }
}
