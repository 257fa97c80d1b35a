package app.update;

import java.util.function.Consumer;

import org.json.JSONObject;

/** Hands a result to its callback; instances are posted to the main thread. */
public final class ResultDelivery implements Runnable { public final int mode; public final Consumer<JSONObject> callback; public final JSONObject result; public ResultDelivery(Consumer<JSONObject> callback,JSONObject result,int mode){this.mode=mode;this.callback=callback;this.result=result;} @Override public void run(){
// All modes deliver the same way. The mode only records which exit path posted the result.
callback.accept(result); }}
