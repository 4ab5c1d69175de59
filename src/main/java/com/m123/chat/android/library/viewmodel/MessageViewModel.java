/*
 * Polls the chat manager for a new-message count in the background and pauses between polls: 10
 * seconds after a Success, 15 after an Error result, 5 after any other result, and 15 after a
 * thrown exception. Each successful poll result is handled on the main thread. It triggers a fetch
 * of new-message dialogs on every fifth successful poll, and also whenever the count differs from
 * the stored count LiveData. Fetched dialogs are ordered online first, then offline (only if the
 * configuration allows offline). They are pushed to a subject and to a LiveData. One
 * CompositeDisposable holds every subscription and is cleared with the model.
 */
package com.m123.chat.android.library.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.utils.result.ChatResult;
import com.m123.chat.android.library.utils.result.Success;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

import timber.log.Timber;

public class MessageViewModel extends ViewModel {
    private final CompositeDisposable disposables = new CompositeDisposable();

    private final MutableLiveData<List<Dialog>> messageLiveData = new MutableLiveData<>();
    /**
     * A PublishSubject, so subscribers only receive lists emitted after they subscribe.
     */
    private final Subject<List<Dialog>> messageCountSubject = PublishSubject.create();

    private final MutableLiveData<Integer> messageCountLiveData = new MutableLiveData<>(0);
    /**
     * Counts only Success poll results; values 0, 5, 10 and so on trigger a fetch.
     */
    private int messageCountCalls = 0;
    /**
     * Written inside the poll callable and read by the repeat handler to choose the next delay.
     */
    private ChatResult<Integer> newMessageCountResult;

    public MessageViewModel() {
        initNewMessageCounter();
    }

    /**
     * Null entries are skipped. Offline dialogs are kept only when the configuration allows them.
     * Each group keeps its input order. Example: [A offline, B online, C online] gives [B, C, A]
     * when offline is allowed, or [B, C] when it is not. Null or empty input gives an empty list.
     */
    private List<Dialog> filterUsers(ArrayList<Dialog> data) {
        ArrayList<Dialog> filteredData = new ArrayList<>();
        ArrayList<Dialog> onlineUsers = new ArrayList<>();
        ArrayList<Dialog> offlineUsers = new ArrayList<>();

        boolean isOfflineActive = ChatApplication.getInstance().getManager().getConfiguration().isOfflineAllowed();

        if (data != null && !data.isEmpty()) {
            for (Dialog dialog : data) {
                if (dialog != null) {
                    if (dialog.getOtherUser().getConnected()) {
                        onlineUsers.add(dialog);
                    } else if (isOfflineActive) {
                        offlineUsers.add(dialog);
                    }
                }
            }
        }

        filteredData.addAll(offlineUsers);
        // Inserting at index 0 places the whole online block ahead of the offline block.
        filteredData.addAll(0, onlineUsers);

        return filteredData;
    }

    private void initNewMessageCounter() {

        Flowable<ChatResult<Integer>> getNewMessageCountFlow = Flowable.fromCallable(new Callable<ChatResult<Integer>>() {
            @Override
            public ChatResult<Integer> call() throws Exception {
                // Stored in the field so the repeat handler can see which kind of result the last
                // poll returned.
                newMessageCountResult = ChatApplication.getInstance().getManager().getNewMessagesCounter();
                return newMessageCountResult;
            }
        }).repeatWhen(new Function<Flowable<Object>, Flowable<Long>>() {
            @Override
            public Flowable<Long> apply(Flowable<Object> objectFlowable) throws Exception {
                // Each completed poll maps to a one-shot timer; when it fires, the callable is
                // subscribed again. A null result matches neither instanceof check, so it gets the
                // 5-second delay.
                return objectFlowable.flatMap(new Function<Object, Flowable<Long>>() {
                    @Override
                    public Flowable<Long> apply(Object response) throws Exception {
                        if (newMessageCountResult instanceof Success) {
                            return Flowable.timer(10, TimeUnit.SECONDS);
                        } else if (newMessageCountResult instanceof com.m123.chat.android.library.utils.result.Error) {
                            return Flowable.timer(15, TimeUnit.SECONDS);
                        }

                        return Flowable.timer(5, TimeUnit.SECONDS);
                    }
                });
            }
        }).retryWhen(new Function<Flowable<Throwable>, Publisher<?>>() {
            @Override
            public Publisher<?> apply(Flowable<Throwable> throwableFlowable) throws Exception {
                // An exception from the callable is delayed 15 seconds and the poll resubscribes,
                // so the loop keeps going instead of ending.
                return throwableFlowable.delay(15, TimeUnit.SECONDS);
            }
        });

        // The poll is subscribed on the io scheduler and its results are observed on the main
        // thread, where the LiveData is read and the counter is changed.
        disposables.add(getNewMessageCountFlow
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ChatResult<Integer>>() {
                    @Override
                    public void accept(ChatResult<Integer> result) throws Exception {
                        if (result instanceof Success) {
                            // Post-increment compares the old value, so the very first successful
                            // poll fetches at once.
                            if (messageCountCalls ++ % 5 == 0) {
                                refreshNewMessages();
                            }
                            // This class writes the stored count only through
                            // setMessageCountValue, so any other difference from the polled count
                            // triggers a fetch. Both conditions can fire for the same poll.
                            if (!Objects.equals(messageCountLiveData.getValue(), ((Success<Integer>) result).getData())) {
                                refreshNewMessages();
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Timber.d(throwable, "Error during refresh messages count");
                    }
                }));

    }

    public MutableLiveData<Integer> getMessageCountLiveData() {
        return messageCountLiveData;
    }

    public Subject<List<Dialog>> getMessageCountSubject() {
        return messageCountSubject;
    }

    /**
     * Returns 0 until a count is set, since the LiveData is built with 0.
     */
    public Integer getMessageCountValue() {
        return messageCountLiveData.getValue();
    }

    public MutableLiveData<List<Dialog>> getMessageLiveData() {
        return messageLiveData;
    }

    @Override
    public void onCleared() {
        super.onCleared();
        // Disposes the poll loop and any pending fetches; polling is only started from the
        // constructor.
        disposables.clear();
    }

    /**
     * One-shot fetch that callers can also trigger directly. A non-Success result is ignored.
     * Filtered dialogs go to the subject first, then to the LiveData, both on the main thread.
     */
    public void refreshNewMessages() {
        disposables.add(Single.fromCallable(new Callable<ChatResult<ArrayList<Dialog>>>() {
            @Override
            public ChatResult<ArrayList<Dialog>> call() throws Exception {
                return ChatApplication.getInstance().getManager().getNewMessages();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ChatResult<ArrayList<Dialog>>>() {
                    @Override
                    public void accept(ChatResult<ArrayList<Dialog>> result) throws Exception {
                        if (result instanceof Success) {
                            List<Dialog> filteredUsers = filterUsers(((Success<ArrayList<Dialog>>) result).getData());
                            messageCountSubject.onNext(filteredUsers);
                            messageLiveData.setValue(filteredUsers);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Timber.d(throwable, "Error during refresh messages");
                    }
                }));
    }

    public void setMessageCountValue(Integer count) {
        // Uses setValue, so it must be called on the main thread.
        messageCountLiveData.setValue(count);
    }

}
