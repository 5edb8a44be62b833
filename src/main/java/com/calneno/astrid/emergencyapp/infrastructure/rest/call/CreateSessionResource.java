/*
 * Requests a new session for one account from the createSession service and reduces the answer to
 * its session ID. Only the account ID is sent, and the inherited doRestCall uses the invoker's
 * standard timeout.
 */
package com.calneno.astrid.emergencyapp.infrastructure.rest.call;

import com.calneno.astrid.emergencyapp.infrastructure.rest.AbstractRestResource;
import com.calneno.astrid.emergencyapp.infrastructure.rest.RestArgumentsMapBuilder;
import com.calneno.astrid.emergencyapp.infrastructure.rest.RestInvoker;

import rx.Observable;
import rx.functions.Func1;

public class CreateSessionResource extends AbstractRestResource<CreateSessionAnswer> {
	public final static String SERVICE_NAME = "createSession";
	
	public CreateSessionResource(RestInvoker invoker) {
        super(invoker);
	}
	
	public Observable<String> createSession(String accountID) {
        RestArgumentsMapBuilder restArgumentsMapBuilder = RestArgumentsMapBuilder.restArgumentsMapBuilder().withAccountID(accountID);
		// The request is sent only on subscription. The map step then replaces the whole answer
		// with its session ID string.
		return doRestCall(restArgumentsMapBuilder).map(new Func1<CreateSessionAnswer, String>() {
			@Override
			public String call(CreateSessionAnswer createSessionAnswer) {
				return createSessionAnswer.getSessionId();
			}
		});
	}

	@Override
	protected String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	protected Class getAnswerClass() {
		return CreateSessionAnswer.class;
	}
}
