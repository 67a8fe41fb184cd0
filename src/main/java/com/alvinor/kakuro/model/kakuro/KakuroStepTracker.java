/*
 * Keeps an ordered list of KakuroStep and finds a step by its tried values.
 */
package com.alvinor.kakuro.model.kakuro;

import java.util.LinkedList;

public class KakuroStepTracker {
    LinkedList<KakuroStep> steps = new LinkedList<>();

    /**
     * Returns the index of the first step with more than one tried value, e.g. tried sizes 1, 1, 3
     * give 2. It returns 0 when none qualify, which is the same result as when step 0 qualifies.
     */
    public int getSmallerRetry(){
        for(int i=0;i<steps.size();i++){
            if(steps.get(i).getTriedSolutions().size() > 1){
                return i;
            }
        }
        return 0;
    }

    public LinkedList<KakuroStep> getSteps() {
        return steps;
    }

    public void setSteps(LinkedList<KakuroStep> steps) {
        this.steps = steps;
    }
}
