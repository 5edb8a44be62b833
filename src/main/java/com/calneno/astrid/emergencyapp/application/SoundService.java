/*
 * Answers alarm requests that arrive on two chat services, one per SIM. Each matching request
 * plays the alarm sound and is acknowledged on the same service it came from.
 * startReplyingToAlarmRequests sets up both subscriptions, and alarmRequests supplies the filter
 * they share.
 */
package com.calneno.astrid.emergencyapp.application;

import com.calneno.astrid.emergencyapp.application.chat.ChatService;
import com.calneno.astrid.emergencyapp.infrastructure.RXJavaExtension.JustOnNext;
import com.calneno.astrid.emergencyapp.infrastructure.SoundPlayer;
import com.calneno.astrid.emergencyapp.infrastructure.xmpp.XMPPFeature;

import org.jivesoftware.smack.packet.IQ;

import rx.functions.Func1;

public class SoundService {

    private SoundPlayer soundPlayer;
    private ChatService chatService, chatServiceSim2;

    public SoundService(ChatService chatService, ChatService chatServiceSim2, SoundPlayer soundPlayer) {
        this.soundPlayer = soundPlayer;
        this.chatService = chatService;
        this.chatServiceSim2 = chatServiceSim2;
    }

    /**
     * Both streams get the same filter and the same handling; only the chat service used for the
     * reply differs.
     */
    public void startReplyingToAlarmRequests() {
        chatService.getFeatures()
                .filter(alarmRequests())
                .subscribe(new JustOnNext<XMPPFeature>() {
                    @Override
                    public void onNext(XMPPFeature alarmRequest) {
                        soundPlayer.playAlarm();
                        // The reply reuses the request's packet ID so the sender can match this IQ
                        // result to its request; it is sent only after playAlarm has been called.
                        chatService.sendFeature(alarmRequest.getPacketID(), "UnconsciousSound", "OK", null, IQ.Type.result);
                    }
                });

        chatServiceSim2.getFeatures()
                .filter(alarmRequests())
                .subscribe(new JustOnNext<XMPPFeature>() {
                    @Override
                    public void onNext(XMPPFeature alarmRequest) {
                        soundPlayer.playAlarm();
                        chatServiceSim2.sendFeature(alarmRequest.getPacketID(), "UnconsciousSound", "OK", null, IQ.Type.result);
                    }
                });

    }

    private Func1<XMPPFeature, Boolean> alarmRequests() {
        return new Func1<XMPPFeature, Boolean>() {
            @Override
            public Boolean call(XMPPFeature request) {
                // A feature counts as an alarm request only when the action is "UnconsciousSound",
                // the mode is "play" and the IQ type is set. The action and mode must be non-null,
                // because equals is called on the getters' values.
                return request.getAction().equals("UnconsciousSound") &&
                        request.getMode().equals("play") &&
                        request.getType().equals(IQ.Type.set);
            }
        };
    }
}
