package com.solrirel.Yl0VZYOzAAeDIAA.modelfactory;

import java.util.function.Consumer;

final class ConsumerPageFactory implements LicenseManagerApi {

    private Consumer<com.solrirel.AccountApi.LicenseStatus> onCreated;

    public ConsumerPageFactory(Consumer<com.solrirel.AccountApi.LicenseStatus> onCreated) {
        this.onCreated = onCreated;
    }

    @Override
    public com.solrirel.AccountApi.LicenseStatus createPage(boolean serverMode) {
        ModelDefinition.ModelDefinitionBuilder pageBuilder = new ModelDefinition.ModelDefinitionBuilder();
        pageBuilder.setId("");
        pageBuilder.setEnabled(false);
        ModelDefinition page = pageBuilder.build();
        onCreated.accept(page);
        return page;
    }

    @Override
    public void rejectName(String name) {
        throw new IllegalArgumentException();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isAllowed(com.solrirel.AccountApi.LicenseFeature feature) {
        return false;
    }

    @Override
    public void rejectRequest(com.solrirel.AccountApi.LicenseFeature feature) {
        throw new IllegalArgumentException();
    }

    @Override
    public com.solrirel.api.server.OperationResult createDefaultPage() {

        return new com.solrirel.api.server.OperationResult(true,null);
    }

    @Override
    public String lookupValue(String key) {
        throw new IllegalArgumentException();
    }

    @Override
    public void clearState() {

    }

    @Override
    public void rejectPair(String username,String password) throws  com.solrirel.AccountApi.AccountException {
        throw new IllegalArgumentException();
    }


}
