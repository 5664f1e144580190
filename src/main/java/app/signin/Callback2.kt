package app.signin

/** The listener a sign-in service is given (SignInService.setListener); nothing calls it yet. */
interface Callback2
