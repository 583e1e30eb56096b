/*
 * Classifies a device from its reported location, speed, ignition, idling time and last message
 * time, building the answer in mCurrentState across private steps. A public Check resets that
 * field, then runs GPS, speed, idling and message-age steps in order; each step returns whether
 * the next should run, and the && chain stops at the first false. Message limits are in seconds,
 * and a limit of zero or less turns that level off.
 */
package com.velbevex.utils;

import com.velbevex.world.VelbevexWorldSettings;

import java.util.Date;

public class ArvStateChecker {
    /**
     * Result being built; every public Check sets it first, so nothing carries over between calls.
     */
    private ArvDeviceState mCurrentState;
    private int mIdlingViolationLimit;

    /**
     * Message ages in seconds for ShortCommError, LongCommError and Dissapear; CheckCommErrors
     * tests the largest first.
     */
    private int mCommErrorShortLimit;
    private int mCommErrorLongLimit;
    private int mCommErrorDisappearLimit;

    public ArvStateChecker(int idlingViolationLimit, int commErrorShortLimit, int commErrorLongLimit, int commErrorDisappearLimit){
        mIdlingViolationLimit = idlingViolationLimit;
        mCommErrorShortLimit = commErrorShortLimit;
        mCommErrorLongLimit = commErrorLongLimit;
        mCommErrorDisappearLimit = commErrorDisappearLimit;
    }


    public ArvStateChecker(VelbevexWorldSettings settings){
        mIdlingViolationLimit = settings.getIdlingViolationLimit();
        mCommErrorShortLimit = settings.getCommErrorShortLimit();
        mCommErrorLongLimit = settings.getCommErrorLongLimit();
        mCommErrorDisappearLimit = settings.getCommErrorDisappearLimit();
    }


    /**
     * Only a stopped device with no idling reaches the message-age step, so Moving, Idling or
     * IdlingViolation is returned whatever the message age.
     */
    public ArvDeviceState Check(String location, double velocity, int ignition, int idlingTime, Date lastReceivedDateTime){
        mCurrentState = ArvDeviceState.Checking;

        if(CheckNoGPS(location) && CheckSpeed(velocity) && CheckIdling(ignition, idlingTime)){
            CheckCommErrors(lastReceivedDateTime);
        }

        return mCurrentState;
    }

    public ArvDeviceState Check(boolean isGlobalPositioning, double velocity, int ignition, int idlingTime, Date lastReceivedDateTime){
        mCurrentState = ArvDeviceState.Checking;

        if(CheckSpeed(velocity) && CheckIdling(ignition, idlingTime)){
            CheckCommErrors(lastReceivedDateTime);
        }

        return mCurrentState;
    }

    /**
     * Keeps a state decided elsewhere unless the message age or a null date replaces it.
     */
    public ArvDeviceState Check(ArvDeviceState currentState, Date lastReceivedDateTime){
        mCurrentState = currentState;
        CheckCommErrors(lastReceivedDateTime);

        return mCurrentState;
    }

    /**
     * Matches the text null in any letter case; location itself must be non-null because
     * toLowerCase is called on it.
     */
    private boolean CheckNoGPS(String location){
        String loc = location.toLowerCase();
        if(loc.equals("null")){
            mCurrentState = ArvDeviceState.NoGPS;
        }

        return mCurrentState == ArvDeviceState.Checking;
    }

    private boolean CheckSpeed(double speed){
        mCurrentState = speed > 0 ? ArvDeviceState.Moving : ArvDeviceState.Stopped;
        // A speed of 0 or below counts as stopped, and only then does checking go on.
        return mCurrentState == ArvDeviceState.Stopped;
    }

    private boolean CheckIdling(int ignition, int idlingTime){
        if(ignition > 0 && idlingTime > 0){
            if(mIdlingViolationLimit > 0 && idlingTime > mIdlingViolationLimit){
                mCurrentState = ArvDeviceState.IdlingViolation;
            }
            else{
                mCurrentState = ArvDeviceState.Idling;
            }
        }

        // Both idling states end the chain; ignition or idlingTime of 0 leaves Stopped, so the
        // message-age step runs.
        return mCurrentState == ArvDeviceState.Stopped;
    }

    private void CheckCommErrors(Date lastReceivedDateTime){
        if(lastReceivedDateTime != null){
            // The millisecond gap is divided as a long, so 125,900 ms becomes 125 seconds before
            // widening to double.
            double difference = (new Date().getTime() - lastReceivedDateTime.getTime())/1000;
            // With limits 60, 300 and 3600, an age of 400 fails 3600, passes 300 and gives
            // LongCommError; an age of 60 or less keeps the previous state.
            if(mCommErrorDisappearLimit > 0 && difference > mCommErrorDisappearLimit){
                mCurrentState = ArvDeviceState.Dissapear;
            }
            else
            {
                if(mCommErrorLongLimit > 0 && difference > mCommErrorLongLimit){
                    mCurrentState = ArvDeviceState.LongCommError;
                }
                else {
                    if(mCommErrorShortLimit > 0 && difference > mCommErrorShortLimit){
                        mCurrentState = ArvDeviceState.ShortCommError;
                    }
                }
            }
        }
        else{
            // A missing receive time is reported as NoGPS, replacing any earlier state.
            mCurrentState = ArvDeviceState.NoGPS;
        }
    }

}
