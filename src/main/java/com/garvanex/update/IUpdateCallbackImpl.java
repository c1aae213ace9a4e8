package com.garvanex.update;

/**
 * 远程更新服务的回调对象。服务连上后，UpdateServiceConnection 把取到的接口交给 {@link IUpdateCallbackImplListener}。
 */
public class IUpdateCallbackImpl {

    public interface IUpdateCallbackImplListener {
        /**
         * @param appUpdate 更新服务接口，取不到时为 null
         */
        void onBinded(IAppUpdate appUpdate);
    }
}
