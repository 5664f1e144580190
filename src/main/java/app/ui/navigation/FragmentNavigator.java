/*
 * Opens editor fragments into a single container. Each public open method builds a fragment with
 * save and finish flags in its arguments and passes it through showFragment to commitFragment,
 * which replaces the container's content in one transaction. Fragments put on the back stack can
 * be named as the first entry, so popToFirstFragment can return past them. The open methods differ
 * only in the fragment class and in which flags are fixed.
 */
package app.ui.navigation;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.landscape.editor.HomeFragment;
import app.landscape.editor.PropertiesFragment;
import app.landscape.editor.RotateFragment;

import yo.app.R;

public abstract class FragmentNavigator {
   public static final int containerId = R.id.sky_eraser_fragment_container;

   /**
    * Both flags travel in the fragment's arguments under the keys arg_save_on_exit and
    * arg_finish_on_exit.
    */
   private static Bundle createArgs(boolean saveOnExit, boolean finishOnExit) {
      Bundle args = new Bundle();
      args.putBoolean("arg_save_on_exit", saveOnExit);
      args.putBoolean("arg_finish_on_exit", finishOnExit);
      return args;
   }

   private static void showFragment(FragmentManager fragmentManager, Fragment fragment, Bundle args, boolean addToBackStack, boolean markAsFirst) {
      commitFragment(fragmentManager, fragment, args, addToBackStack, markAsFirst, true);
   }

   private static void commitFragment(FragmentManager fragmentManager, Fragment fragment, Bundle args, boolean addToBackStack, boolean markAsFirst, boolean replace) {
      String backStackName = null;
      if (args != null) {
         fragment.setArguments(args);
      }

      Fragment previous;
      // previous is the last fragment the manager lists, read before this transaction is built; it
      // is null when no fragment is attached.
      if (fragmentManager.getFragments().isEmpty()) {
         previous = null;
      } else {
         previous = (Fragment)fragmentManager.getFragments().get(fragmentManager.getFragments().size() - 1);
      }

      FragmentTransaction transaction = fragmentManager.beginTransaction();
      prepareTransaction(transaction);
      if (replace) {
         transaction.replace(containerId, fragment);
      } else {
         transaction.add(containerId, fragment);
      }

      // Only back-stack entries hide the previous fragment and take the marker name; without
      // addToBackStack, back cannot undo the replacement, and markAsFirst has no effect.
      if (addToBackStack) {
         if (previous != null) {
            transaction.hide(previous);
         }

         if (markAsFirst) {
            backStackName = "first_fragment";
         }

         transaction.addToBackStack(backStackName);
      }

      transaction.commit();
   }

   public static void popToFirstFragment(FragmentManager fragmentManager) {
      // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the entry named first_fragment is
      // popped as well.
      fragmentManager.popBackStack("first_fragment", 1);
   }

   private static void prepareTransaction(FragmentTransaction transaction) {
   }

   public static void openFirstFragment(FragmentManager fragmentManager, boolean addToBackStack, boolean markAsFirst) {
      // Opens HomeFragment with saveOnExit and finishOnExit both false.
      openMainFragment(fragmentManager, addToBackStack, markAsFirst, false);
   }

   public static void openMainFragment(FragmentManager fragmentManager, boolean addToBackStack, boolean markAsFirst, boolean finishOnExit) {
      showFragment(fragmentManager, new HomeFragment(), createArgs(false, finishOnExit), addToBackStack, markAsFirst);
   }

   public static void openSettingsFragment(FragmentManager fragmentManager, boolean saveOnExit) {
      // Opens the same PropertiesFragment as openSearchFragment, with finishOnExit false.
      openSearchFragment(fragmentManager, saveOnExit, false);
   }

   public static void openSearchFragment(FragmentManager fragmentManager, boolean saveOnExit, boolean finishOnExit) {
      // Always added to the back stack and never marked first, so back returns to the fragment
      // shown before it.
      showFragment(fragmentManager, new PropertiesFragment(), createArgs(saveOnExit, finishOnExit), true, false);
   }

   public static void openLocationFragment(FragmentManager fragmentManager, boolean markAsFirst, boolean addToBackStack, boolean saveOnExit) {
      // Delegates to openCustomFragment with finishOnExit false, which opens RotateFragment.
      openCustomFragment(fragmentManager, markAsFirst, addToBackStack, saveOnExit, false);
   }

   public static void openCustomFragment(FragmentManager fragmentManager, boolean markAsFirst, boolean addToBackStack, boolean saveOnExit, boolean finishOnExit) {
      showFragment(fragmentManager, new RotateFragment(), createArgs(saveOnExit, finishOnExit), addToBackStack, markAsFirst);
   }
}
