/*
 * Receives the analysis server's replies that Connection hands on, and hears when the server
 * connects or stops answering.
 */
package com.midara.connection;

public abstract class Sender {

  public abstract void clearTimeoutTasks();

  public abstract void setAction(ActionResponse response);

  public abstract void setDecisionInfo(DecisionResponse response);

  public abstract void setStaking(StakingResponse response);

  public abstract void setInsurance(InsuranceResponse response);

  public abstract void setReturns(ReturnsResponse response);

  public abstract void setLightning(LightningResponse response);

  public abstract void onConnect(String source);

  public abstract void onDisconnect();

}
