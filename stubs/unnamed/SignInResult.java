// Stand-in for Google sign-in's result (see GoogleAuth): the signed-in account, or none.
package unnamed;

public class SignInResult {
    private Account account;

    SignInResult(Account account) {
        this.account = account;
    }

    /**
     * Success here is just a held account, whereas Google's result derives it from a status.
     */
    public boolean isSuccess() {
        return account != null;
    }

    public Account getSignInAccount() {
        return account;
    }

    public static class Account {
        private String id, email, displayName;

        Account(String id, String email, String displayName) {
            this.id = id;
            this.email = email;
            this.displayName = displayName;
        }

        public String getId() {
            return id;
        }

        public String getEmail() {
            return email;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
}
