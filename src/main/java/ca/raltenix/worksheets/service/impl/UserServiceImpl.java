/*
 * Manages local users. It lists and looks up user summaries, creates or updates a User from a save
 * command, and deletes a user together with their premise mappings and their Android account. It
 * also reports whether a user has any premise mapping. Deletion runs inside a callback passed to
 * DatabaseService.doInTransaction, and the username is the key for the user row, the mapping rows
 * and the account.
 */
package ca.raltenix.worksheets.service.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import ca.raltenix.worksheets.dao.UserDao;
import ca.raltenix.worksheets.dao.UserDaoImpl;
import ca.raltenix.worksheets.dao.UserPremiseDao;
import ca.raltenix.worksheets.dao.UserPremiseDaoImpl;
import ca.raltenix.worksheets.domain.User;
import ca.raltenix.worksheets.dto.UserSaveCommand;
import ca.raltenix.worksheets.dto.UserSummary;
import ca.raltenix.worksheets.exception.AssertException;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.UserService;
import ca.raltenix.worksheets.util.Constants;
import ca.raltenix.worksheets.util.TransactionCallback;

import java.util.List;

public enum UserServiceImpl implements UserService {

    INSTANCE;

    private UserDao userDao;
    private UserPremiseDao userPremiseDao;
    private DatabaseService databaseService;

    UserServiceImpl() {
        this.userDao = UserDaoImpl.INSTANCE;
        this.userPremiseDao = UserPremiseDaoImpl.INSTANCE;
        this.databaseService = DatabaseServiceImpl.INSTANCE;
    }

    @Override
    public List<UserSummary> fetchAllUsers() {
        return this.userDao.fetchAllSummaries();
    }

    @Override
    public UserSummary fetchUser(String username) {
        return this.userDao.fetchSummaryByUsername(username);
    }

    @Override
    public Long saveUser(UserSaveCommand command) {
        // A null command is rejected before any DAO call.
        if (command == null) {
            throw new IllegalArgumentException("'command' is required.");
        }
        User user;
        // A null id means create. Otherwise the existing user must exist, or AssertException is
        // thrown and nothing is saved.
        if (command.getId() == null) {
            user = new User();
        } else {
            user = this.userDao.fetch(command.getId());
            if (user == null) {
                throw new AssertException("Could not edit user id '" + command.getId() + "', no user found.");
            }
        }
        // Every field, including password and enabled, is copied from the command as given. An
        // edit therefore replaces all of these stored values.
        user.setUsername(command.getUsername());
        user.setPassword(command.getPassword());
        user.setFirstName(command.getFirstName());
        user.setLastName(command.getLastName());
        user.setEnabled(command.isEnabled());
        user.setMeasurementSystem(command.getMeasurementSystem());

        return this.userDao.save(user);
    }

    @Override
    public void deleteUser(final String username, final Activity activity) {
        this.databaseService.doInTransaction(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                // Looks up the user by username. If none is found, the DAO deletes are skipped.
                User user = UserServiceImpl.this.userDao.findByUsername(username);
                if (user != null) {
                    // Mapping rows are removed by username before the user row itself is deleted.
                    UserServiceImpl.this.userPremiseDao.deleteByUser(username);
                    UserServiceImpl.this.userDao.delete(user.getId());
                }

                // The account is removed even when no local user was found.
                AccountManager accountManager = AccountManager.get(activity);
                Account account = new Account(username, Constants.ACCOUNT_TYPE);
                if (account != null) {
                    // The returned future is ignored, so a failed removal is not reported, and the
                    // callback still returns null.
                    accountManager.removeAccount(account, null, null);
                }
                return null;
            }
        });
    }

    @Override
    public boolean userHasPremiseMapping(String username) {
        // Returns true when the DAO returns at least one mapping for the username.
        return !this.userPremiseDao.fetchSummariesByUser(username).isEmpty();
    }
}
