/*
 * Exposes ViewModelKt's coroutine scope for this view model to callers.
 */
package rs.lib.mp.ui;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelKt;

import kotlinx.coroutines.CoroutineScope;

/**
 * Base view model that calls onDispose when cleared.
 */
public abstract class ScopedViewModel extends ViewModel {
    abstract protected void onDispose();

    public ScopedViewModel() {
    }
    public final CoroutineScope get_viewModelScope() {
        return ViewModelKt.getViewModelScope(this);
    }

    @Override
    protected void onCleared() {
        // Runs the base clean-up first, then the subclass's onDispose.
        super.onCleared();
        this.onDispose();
    }
}
