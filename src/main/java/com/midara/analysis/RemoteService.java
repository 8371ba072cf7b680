/*
 * Forwards each request to the server as a named message with its parameters through Connection;
 * results are not returned here, and the sender arguments go unused. onClose alone uses the
 * asynchronous send.
 */
package com.midara.analysis;

import com.midara.connection.ActionParams;
import com.midara.connection.CommonParams;
import com.midara.connection.Connection;
import com.midara.connection.LightningParams;
import com.midara.connection.ResweepParams;
import com.midara.connection.Sender;

public class RemoteService extends Service {
	@Override
	public void recordAndGet(CommonParams commonParams, ActionParams actionParams, Sender sender) {
		// RecordAndGet and GetAction carry the same pair of parameters under different message
		// names.
		Connection.send("RecordAndGet", commonParams, actionParams);
	}

	@Override
	public void getAction(CommonParams commonParams, ActionParams actionParams, Sender sender) {
		Connection.send("GetAction", commonParams, actionParams);
	}

	@Override
	public void recordDealerCards(CommonParams commonParams, Sender sender) {
		Connection.send("RecordDealerCards", commonParams);
	}

	@Override
	public void getStakeHints(CommonParams params, Sender sender) {
		Connection.send("GetStakeHints", params);
	}

	@Override
	public void revertStaking() {
		Connection.send("RevertStaking");
	}

	@Override
	public void sweep(CommonParams params, Sender sender) {
		Connection.send("Sweep", params);
	}

	@Override
	public void resweep(ResweepParams params) {
		Connection.send("Resweep", params);
	}

	@Override
	public void setLightning(LightningParams params) {
		Connection.send("SetLightning", params);
	}

	@Override
	public void getMultipliers(Sender sender) {
		Connection.send("GetMultipliers");
	}

	@Override
	public void onClose() {
		Connection.sendAsync("OnClose");
	}
}
