/*
 * Shows the current FirebaseAuth account and offers login, logout, support and web links. An
 * anonymous user sees an anonymous name, the logged-out notice and a login button; a signed-in
 * user sees photo, name, email and a logout button; with no user the layout's own visibility is
 * left unchanged. Login and logout are handed to the AuthListener host activity.
 * refreshAccountView repeats the same setup on the existing view so the screen can follow an
 * account change without being recreated.
 */
package com.telsarel.telsarel;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.adapters.CircleTransformation;
import app.mapper.LocalStore;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.squareup.picasso.Picasso;

public class ProfileFragment extends Fragment {

    /**
     * One auth instance for the fragment; the current user is read again on each refresh and each
     * click.
     */
    FirebaseAuth auth = FirebaseAuth.getInstance();
    private AuthListener listener;
    /**
     * Created in onCreateView; the login button writes the current user id to it before handing
     * off.
     */
    private LocalStore prefs;

    /**
     * Relies on getView being non-null, so it must run only after onCreateView has returned.
     * Unlike onCreateView it also makes the email visible again, since an earlier anonymous state
     * may have hidden it; the click listeners are set again on each call.
     */
    public void refreshAccountView(){


        View rootView = getView();

        FirebaseUser user = auth.getCurrentUser();
        if(user != null) {
            if (user.isAnonymous()) {
                TextView name = rootView.findViewById(R.id.name);
                String anonymous_string = getResources().getString(R.string.anonymous);
                name.setText(anonymous_string);

                View email = rootView.findViewById(R.id.email);
                email.setVisibility(View.GONE);

                View loggedOut = rootView.findViewById(R.id.logged_out_textView);
                loggedOut.setVisibility(View.VISIBLE);

                View login = rootView.findViewById(R.id.login);
                login.setVisibility(View.VISIBLE);

                View picture = rootView.findViewById(R.id.account_picture);
                picture.setVisibility(View.GONE);

                View logout = rootView.findViewById(R.id.logout);
                logout.setVisibility(View.GONE);
            } else {
                View picture = rootView.findViewById(R.id.account_picture);
                picture.setVisibility(View.VISIBLE);
                if(user.getPhotoUrl() != null) {
                    ImageView imageView = rootView.findViewById(R.id.account_picture);
                    // Cancels any load still pending for this view before starting a new one, so
                    // an older request cannot deliver into it afterwards.
                    Picasso.get().cancelRequest(imageView);

                    // The placeholder shows until the photo arrives, and CircleTransformation is
                    // applied to the loaded image.
                    Picasso.get()
                            .load(auth.getCurrentUser().getPhotoUrl())
                            .placeholder(R.drawable.ic_account_circle_white_48dp)
                            .transform(new CircleTransformation())
                            .into(imageView);
                }

                TextView name = rootView.findViewById(R.id.name);
                name.setText(user.getDisplayName());

                TextView email = rootView.findViewById(R.id.email);
                email.setText(user.getEmail());
                email.setVisibility(View.VISIBLE);

                View loggedOut = rootView.findViewById(R.id.logged_out_textView);
                loggedOut.setVisibility(View.GONE);

                View login = rootView.findViewById(R.id.login);
                login.setVisibility(View.GONE);

                View logout = rootView.findViewById(R.id.logout);
                logout.setVisibility(View.VISIBLE);
            }
        }

        View logoutButton = rootView.findViewById(R.id.logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.signOut();

            }
        });
        View loginButton = rootView.findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the current user's id, read at click time, before the host starts login.
                prefs.setUserId(auth.getCurrentUser().getUid());
                listener.onLogin();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {

            // The host must implement AuthListener; a failed cast is rethrown naming the context.
            listener = (AuthListener) context;

        } catch (ClassCastException castException) {
            /** The activity does not implement the listener. */
            throw new ClassCastException(context.toString() + " must implement HistoryListenter");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        FirebaseUser user = auth.getCurrentUser();

        // Must be set before the login button can be clicked, since its handler writes to it.
        prefs = new LocalStore(getActivity().getApplicationContext());

        // Same visibility rules as refreshAccountView, applied to the newly inflated view before
        // it is returned.
        if(user != null) {
            if (user.isAnonymous()) {
                TextView name = rootView.findViewById(R.id.name);
                String anonymous_string = getResources().getString(R.string.anonymous);
                name.setText(anonymous_string);

                View email = rootView.findViewById(R.id.email);
                email.setVisibility(View.GONE);

                View loggedOut = rootView.findViewById(R.id.logged_out_textView);
                loggedOut.setVisibility(View.VISIBLE);

                View login = rootView.findViewById(R.id.login);
                login.setVisibility(View.VISIBLE);

                View picture = rootView.findViewById(R.id.account_picture);
                picture.setVisibility(View.GONE);

                View logout = rootView.findViewById(R.id.logout);
                logout.setVisibility(View.GONE);
            } else {
                View picture = rootView.findViewById(R.id.account_picture);
                picture.setVisibility(View.VISIBLE);
                if(user.getPhotoUrl() != null) {
                    ImageView imageView = rootView.findViewById(R.id.account_picture);

                    Picasso.get().cancelRequest(imageView);

                    Picasso.get()
                            .load(auth.getCurrentUser().getPhotoUrl())
                            .placeholder(R.drawable.ic_account_circle_white_48dp)
                            .transform(new CircleTransformation())
                            .into(imageView);
                }

                TextView name = rootView.findViewById(R.id.name);
                name.setText(user.getDisplayName());

                TextView email = rootView.findViewById(R.id.email);
                email.setText(user.getEmail());

                View loggedOut = rootView.findViewById(R.id.logged_out_textView);
                loggedOut.setVisibility(View.GONE);

                View login = rootView.findViewById(R.id.login);
                login.setVisibility(View.GONE);

                View logout = rootView.findViewById(R.id.logout);
                logout.setVisibility(View.VISIBLE);
            }
        }

        rootView.findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.signOut();
            }
        });

        rootView.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.setUserId(auth.getCurrentUser().getUid());
                listener.onLogin();
            }
        });

        rootView.findViewById(R.id.terms_conditions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://company.example/terms"));
                startActivity(browserIntent);
            }
        });
        rootView.findViewById(R.id.contactus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                Uri data;
                if(auth.getCurrentUser() != null) {
                     // With a user, the mail body ends with the user's uid as a reference line;
                     // without one only the subject is set.
                     data = Uri.parse("mailto:support@company.example?subject=User Support Request&body=Your Message:\n\n\n\n\nUser ID Reference: "+ auth.getCurrentUser().getUid());

                } else {
                     data = Uri.parse("mailto:support@company.example?subject=User Support Request");
                }

                intent.setData(data);
                // Checks for an app that handles the mail intent before starting it, and shows a
                // toast when none is installed.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.technical_issue), Toast.LENGTH_SHORT).show();
                }
            }
        });

        rootView.findViewById(R.id.faq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://company.example/products/user-app"));
                startActivity(browserIntent);
            }
        });

        rootView.findViewById(R.id.policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://company.example/policy"));
                startActivity(browserIntent);
            }
        });

        rootView.findViewById(R.id.facebook_like).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check if facebook app is installed. If not, open browser
                try {
                    Uri fbUri = Uri.parse("fb://page/1234567890");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, fbUri);
                    startActivity(browserIntent);

                }catch(ActivityNotFoundException e) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://facebook.com/ExamplePage"));
                    startActivity(browserIntent);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    @Override
    public void onResume() {
        super.onResume();

    }



    /**
     * Implemented by the host activity; the login button calls onLogin and the logout button calls
     * signOut.
     */
    public interface AuthListener {

        public void onLogin();

        public void signOut();

    }



}
