/*
 * Carries a staking reply as a Gson-serialised record of hints, bet indicators, equities, side
 * bets and stakes, named "Staking".
 */
package com.midara.connection;

import com.google.gson.annotations.Expose;

import java.util.List;

public record StakingResponse (@Expose List<Integer> hints, @Expose boolean[] betIndicators, @Expose List<Double> equities,
  @Expose List<String> sideBetNames, @Expose List<Integer> sideBetStakes, @Expose int lightningMultiplier, @Expose int earnedStake)
  implements Message
{
  @Override
  public String name()
  {
    return "Staking";
  }
}
