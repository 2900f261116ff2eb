package com.solrirel.ThDut9Ze6MafaTV;

import java.net.JarURLConnection;
import java.net.URL;
import java.util.jar.JarFile;

import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.input.KeyCode;

public final class DeleteAction extends ContextAction {

    public DeleteAction(final com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext context) {
        super(context);
    }

    @Override
    protected com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction execute(final com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext context) {
        final var items = context.findAll(com.solrirel.U7pDh4gn4SwUebk.model.ModelElement.class);
        final var visitor = new com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.ModelVisitor();
        items
            .stream()
            .filter(com.solrirel.U7pDh4gn4SwUebk.model.ModelNode.class::isInstance)
            .map(com.solrirel.U7pDh4gn4SwUebk.model.ModelNode.class::cast)
            .forEach(visitor::addNode);
        items
            .stream()
            .filter(com.solrirel.U7pDh4gn4SwUebk.model.Connection.class::isInstance)
            .map(com.solrirel.U7pDh4gn4SwUebk.model.Connection.class::cast)
            .forEach(visitor::visitConnection);
        context.getEditor().getEditorType().behavior().applyDelete(context.getEditor(), visitor);
        final var c = new com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet(true);

        visitor.getElements().stream().forEach(
            i -> c.add(
                new com.solrirel.U7pDh4gn4SwUebk.licensing.ConflictItem(
                    context.getEditor(), i
                )
            )
        );
        visitor.forEachNode(
            v -> c.add(
                new com.solrirel.U7pDh4gn4SwUebk.licensing.ItemTransferAction(
                    context.getEditor(), v
                )
            )
        );
        return c;
    }

    @Override
    protected ObservableBooleanValue enabledProperty(final com.solrirel.api.model.SemModelType type, final com.solrirel.licensing.actions.OptionsModel model) {
        return model.canDelete;
    }

    @Override
    public com.solrirel.licensing.icons.Icon getIcon() {
        return com.solrirel.licensing.icons.Icon.DELETE;
    }

    @Override
    public com.solrirel.licensing9.LocalizedMessage getTranslationKey() {
        return com.solrirel.licensing9.Translation.common_delete;
    }

    @Override
    public com.solrirel.ui.Accelerator getAccellerator() {
        return com.solrirel.ui.Accelerator.of(KeyCode.DELETE);
    }

    /**
     * Checks whether the classes are loaded from a jar file which has no
     * manifest. Any failure yields false.
     */
    private boolean isJarWithoutManifest() {
        try {
            final URL jar = DeleteAction.class
                .getProtectionDomain()
                .getCodeSource()
                .getLocation()
                .toURI()
                .toURL();

            final JarURLConnection con = (JarURLConnection) (
                jar.getProtocol().equalsIgnoreCase(
                    com.solrirel.common.crypto.StringDecoder.decode("")
                )
                ? jar
                : new URL(
                    com.solrirel.common.crypto.StringDecoder.decode("") +
                    jar.toString() +
                    com.solrirel.common.crypto.StringDecoder.decode("")
                )
            ).openConnection();

            con.setUseCaches(false);
            final JarFile jf = con.getJarFile();

            return jf != null && jf.getManifest() == null;
        } catch (final Throwable e) {
            return false;
        }
    }
}
