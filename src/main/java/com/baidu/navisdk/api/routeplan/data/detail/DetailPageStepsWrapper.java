/*
 * Pairs one route step message with its position index. toString prints both stored indices and
 * the step's instruction text.
 */
package com.baidu.navisdk.api.routeplan.data.detail;

import com.baidu.entity.pb.Cars;

public class DetailPageStepsWrapper {
    private int mRealIndex;
    private int mIndexAfterFilterNoName;
    private Cars.Content.Steps mSteps;

    public void setRealIndex(int realIndex) {
        mRealIndex = realIndex;
    }

    public void setSteps(Cars.Content.Steps steps) {
        mSteps = steps;
    }

    @Override
    public String toString() {
        StringBuilder mWorksBuilder = new StringBuilder("DetailPageStepsWrapper{");
        mWorksBuilder.append("mRealIndex=").append(mRealIndex);
        mWorksBuilder.append(", mIndexAfterFilterNoName=").append(mIndexAfterFilterNoName);
        mWorksBuilder.append(", mSteps=").append(extractInstructions(mSteps));
        mWorksBuilder.append('}');
        return mWorksBuilder.toString();
    }

    public Cars.Content.Steps getSteps() {
        return mSteps;
    }

    /**
     * A missing step yields an empty string, so toString still works before setSteps is called or
     * after it is given null.
     */
    private String extractInstructions(Cars.Content.Steps mSteps) {
        return mSteps != null ? mSteps.getInstructions() : "";
    }
}
